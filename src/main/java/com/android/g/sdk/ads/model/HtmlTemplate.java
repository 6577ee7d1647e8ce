/*
 * Builds the HTML page for an interstitial whose whole area is a link to the landing URL wrapping
 * the ad image and a small label. The two URLs are HTML-escaped and put into the href and src
 * attributes with String.format, and everything else is fixed text. CSS stretches the image to the
 * full width in portrait and the full height in landscape, and a script centres it once it has
 * loaded and again on each orientation change.
 */
package com.android.g.sdk.ads.model;

import android.text.TextUtils;

/**
 * HTML template for interstitial ad media display
 */
public final class HtmlTemplate {
    /**
     * land_url becomes the link target opened in a new window and shown_url the image source; the
     * result is one complete HTML document.
     */
    public static String buildInterstitialHtml(String land_url, String shown_url){
        // The load handler places the image and label at bottom 50% with a negative bottom margin
        // of half the image height, which puts the image's centre at mid-height; for a 400 px tall
        // image the margin is -200px. hengshuping repeats the vertical centring when
        // window.orientation is 0 or 180, and when it is 90 or -90 it centres horizontally with
        // left 50% and a margin of minus half the width. The handler listens to orientationchange
        // when the window supports it, else to resize. The label is fixed at the lower left, 45 by
        // 25 px.
        return "<!DOCTYPE html>\n" +
                "<html lang=\"en\">\n" +
                "<head>\n" +
                "\t<meta charset=\"UTF-8\">\n" +
                "\t<meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0,maximum-scale=1.0,user-scalable=0\">\n" +
                "\t<meta name=\"format-detection\" content=\"telephone=no\" />\n" +
                "\t<meta content=\"email=no\" name=\"format-detection\" />\n" +
                "\t<meta name=\"apple-mobile-web-app-capable\" content=\"yes\">\n" +
                "\t<meta name=\"apple-mobile-web-app-status-bar-style\" content=\"black\">\n" +
                "\t<meta name=\"Keywords\" content=\"\">\n" +
                "\t<meta name=\"Description\" content=\"\">\n" +
                "\t<title>广告页面</title>\n" +
                "\t<style>\n" +
                "\t\thtml,body,h1,h2,h3,h4,h5,h6,hr,p,iframe,dl,dt,dd,ul,ol,li,pre,form,button,input,textarea,th,td,fieldset{margin:0;padding:0}\n" +
                "\t\tbody{font-size:100%;font-family:\"ff-tisa-web-pro-1\",\"ff-tisa-web-pro-2\",\"Lucida Grande\",\"Hiragino Sans GB\",\"Hiragino Sans GB W3\",Verdana,Lucida,Arial,Helvetica,simsun,serif,sans-serif;color:#404040;overflow:hidden;}\n" +
                "\t\tul,ol,dl{list-style-type:none}\n" +
                "\t\ta{text-decoration:none;cursor: pointer}\n" +
                "\t\ta:hover{text-decoration:none;outline:none}\n" +
                "\t\timg{border:0;vertical-align:middle;}\n" +
                "\t\ta img,img{-ms-interpolation-mode:bicubic}\n" +
                "\t\tem,i,address{font-style:normal}\n" +
                "\t\t.main{position: relative;}\n" +
                "\t\t.main a{display:block;position: relative;width:100%;height:100%;}\n" +
                "\t\t.main a img{position: fixed;left:0px;bottom:0px;}\n" +
                "\t\t.main span.ad_flag{background:#b8c0be;color: #fff;position: fixed;bottom:0px;height: 25px;line-height: 25px;width: 45px;text-align: center;}\n" +
                "\t\t.main span.ad_flag_l{left:0px;}\n" +
                "\t\t.main span.ad_flag_r{right:0px;}\n" +
                "\t\t@media screen and (orientation:portrait){\n" +
                "\t\t\t/*竖屏*/\n" +
                "\t\t\t.main a img{\n" +
                "\t\t\t\twidth: 100%;\n" +
                "\t\t\t}\n" +
                "\t\t}\n" +
                "\t\t@media screen and (orientation:landscape){\n" +
                "\t\t\t/*横屏*/\n" +
                "\t\t\t.main a img{\n" +
                "\t\t\t\theight: 100%;\n" +
                "\t\t\t}\n" +
                "\t\t}\n" +
                "\t</style>\n" +
                "</head>\n" +
                "<body>\n" +
                "\t<div class=\"main\">"+
                String.format(
                        "<a href=\"%s\" target=\"_blank\">\n" +
                        "\t\t\t<img id=\"imgs\" src=\"%s\">", encodeAttribute(land_url), encodeAttribute(shown_url)) +
                "<span class=\"ad_flag ad_flag_l\" id=\"ads\">广告</span>\n" +
                "\t\t\t<!-- <span class=\"ad_flag ad_flag_r\" id=\"ads2\">广告</span> -->\n" +
                "\t\t</a>\n" +
                "\t</div>\n" +
                "\t<script>\n" +
                "\t\twindow.onload = function(){\n" +
                "\t\t\t//竖屏下\n" +
                "\t\t\t\n" +
                "\t\t\tvar imgWidth = document.getElementById(\"imgs\").width;\n" +
                "\t\t\tvar imgHeight = document.getElementById(\"imgs\").height;\n" +
                "\n" +
                "\t\t\tvar imgH = imgHeight/2;\n" +
                "\t\t\tvar imgW = imgWidth/2;\n" +
                "\n" +
                "\t\t\tdocument.getElementById('imgs').style.bottom = \"50%\";\n" +
                "\t\t\tdocument.getElementById('imgs').style.marginBottom ='-'+imgH+\"px\";\n" +
                "\n" +
                "\t\t\tdocument.getElementById('ads').style.bottom = \"50%\";\n" +
                "\t\t\tdocument.getElementById('ads').style.marginBottom ='-'+imgH+\"px\";\n" +
                "\n" +
                "\t\t\t// document.getElementById('ads2').style.bottom = \"50%\";\n" +
                "\t\t\t// document.getElementById('ads2').style.marginBottom ='-'+imgH+\"px\";\n" +
                "\n" +
                "\t\t\t\t//判断手机横竖屏状态： \n" +
                "\t\t\t\tfunction hengshuping(){ \n" +
                "\t\t\t\t  if(window.orientation==180||window.orientation==0){ \n" +
                "\t\t\t\t        //alert(\"竖屏状态！\")  ;   \n" +
                "\t\t\t\t\t    //竖屏下\n" +
                "\t\t\t\t\t\tvar imgWidth = document.getElementById(\"imgs\").width;\n" +
                "\t\t\t\t\t\tvar imgHeight = document.getElementById(\"imgs\").height;\n" +
                "\t\t\t\t\t\n" +
                "\t\t\t\t\t\tvar imgH = imgHeight/2;\n" +
                "\t\t\t\t\t\tvar imgW = imgWidth/2;\n" +
                "\n" +
                "\t\t\t\t\t\tdocument.getElementById('imgs').style.bottom = \"50%\";\n" +
                "\t\t\t\t\t\tdocument.getElementById('imgs').style.marginBottom ='-'+imgH+\"px\";\n" +
                "\n" +
                "\t\t\t\t\t\tdocument.getElementById('ads').style.bottom = \"50%\";\n" +
                "\t\t\t\t\t\tdocument.getElementById('ads').style.marginBottom ='-'+imgH+\"px\";\n" +
                "\n" +
                "\t\t\t\t\t\t// document.getElementById('ads2').style.bottom = \"50%\";\n" +
                "\t\t\t\t\t\t// document.getElementById('ads2').style.marginBottom ='-'+imgH+\"px\";\n" +
                "\t\t\t\t\t\t\n" +
                "\t\t\t\t   } \n" +
                "\t\t\t\tif(window.orientation==90||window.orientation==-90){ \n" +
                "\t\t\t\t        //alert(\"横屏状态！\")  ;\n" +
                "\t\t\t\t        //横屏下\n" +
                "\n" +
                "\t\t\t\t\t\tvar imgWidth = document.getElementById(\"imgs\").width;\n" +
                "\t\t\t\t\t\tvar imgHeight = document.getElementById(\"imgs\").height;\n" +
                "\n" +
                "\t\t\t\t\t\tvar imgH = imgHeight/2;\n" +
                "\t\t\t\t\t\tvar imgW = imgWidth/2;\n" +
                "\n" +
                "\t\t\t\t\t\tdocument.getElementById('imgs').style.left = \"50%\";\n" +
                "\t\t\t\t\t\tdocument.getElementById('imgs').style.marginLeft ='-'+imgW+\"px\";\n" +
                "\n" +
                "\t\t\t\t\t\tdocument.getElementById('ads').style.left = \"50%\";\n" +
                "\t\t\t\t\t\tdocument.getElementById('ads').style.marginLeft ='-'+imgW+\"px\";\n" +
                "\n" +
                "\t\t\t\t\t\t// document.getElementById('ads2').style.right = \"50%\";\n" +
                "\t\t\t\t\t\t// document.getElementById('ads2').style.marginRight ='-'+imgW+\"px\";\n" +
                "\n" +
                "\t\t\t\t } \n" +
                "\t\t\t\n" +
                "\t\t\t}\n" +
                "\t\t\twindow.addEventListener(\"onorientationchange\" in window ? \"orientationchange\" : \"resize\", hengshuping, false);  \n" +
                "\t\t}\n" +
                "\t</script>\n" +
                "\t\n" +
                "</body>\n" +
                "</html>";
    }

    /**
     * Escapes each URL before it is put between the double quotes of an attribute.
     */
    private static String encodeAttribute(String value) {
        // TextUtils.htmlEncode replaces characters such as quotes, ampersands and angle brackets
        // with entities, so the value cannot end the attribute early; a null value is written as
        // the text "null".
        return value == null ? String.valueOf((Object) null) : TextUtils.htmlEncode(value);
    }
}
