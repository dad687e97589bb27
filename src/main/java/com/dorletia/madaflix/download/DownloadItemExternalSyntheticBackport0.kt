/*
 * Declares an empty class with no fields or methods.
 */
package com.dorletia.madaflix.download

class DownloadItemExternalSyntheticBackport0 {
}
