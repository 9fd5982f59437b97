package com.valnolio.inthegametv.network

///slip~x<LogoSettings>~F<backgroundColor,backgroundImage,showBackgroundImage,logoImage>
data class LogoSettings(
        val backgroundColor:String?,
        val backgroundImage:String?,
        val showBackgroundImage:Boolean?,
        val logoImage:String?)
