// Stands in for react-native-appsflyer's React Native package: no modules or views here.
package com.appsflyer.reactnative

import com.facebook.react.ReactPackage

class RNAppsFlyerPackage : ReactPackage
