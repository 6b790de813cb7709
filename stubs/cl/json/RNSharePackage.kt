// Stands in for react-native-share's React Native package: no modules or views here.
package cl.json

import com.facebook.react.ReactPackage

class RNSharePackage : ReactPackage
