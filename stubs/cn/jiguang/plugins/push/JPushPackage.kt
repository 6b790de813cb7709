// Stands in for jpush-react-native's React Native package: no modules or views here.
package cn.jiguang.plugins.push

import com.facebook.react.ReactPackage

class JPushPackage : ReactPackage
