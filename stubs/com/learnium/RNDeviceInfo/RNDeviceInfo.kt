// Stands in for react-native-device-info's React Native package: no modules or views here.
package com.learnium.RNDeviceInfo

import com.facebook.react.ReactPackage

class RNDeviceInfo : ReactPackage
