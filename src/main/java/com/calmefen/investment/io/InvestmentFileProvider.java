/*
 * Declares a FileProvider subclass with no members of its own, so every behaviour is inherited
 * unchanged from the support library.
 */
package com.calmefen.investment.io;

import android.support.v4.content.FileProvider;

public class InvestmentFileProvider extends FileProvider {
}
