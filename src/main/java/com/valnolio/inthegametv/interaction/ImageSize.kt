/*
 * Lists three image sizes, large, middle and small, with no data attached.
 */
package com.valnolio.inthegametv.interaction

enum class ImageSize {
    LARGE, MIDDLE, SMALL
}
