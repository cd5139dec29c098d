@file:JvmName("FileIO")

package com.calmefen.investment.io

import com.calmefen.investment.Investment
import com.calmefen.investment.extensions.downloadDirectory
import java.io.File

/**
 * File operations including where files should be downloaded
 */

/**
 * Returns the root directory where all downloaded files are saved
 */
val rootFileDirectory: File?
    get() = Investment.getAppContext().downloadDirectory

/**
 * Deletes all files from the document cache.
 */
fun deleteDocumentCache() {
    // A null download directory deletes nothing. deleteRecursively removes the directory itself
    // along with its contents.
    rootFileDirectory?.deleteRecursively()
}
