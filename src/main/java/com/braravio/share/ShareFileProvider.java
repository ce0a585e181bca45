/*
 * Declares an empty FileProvider subclass that inherits all of its behavior.
 */
package com.braravio.share;

import androidx.core.content.FileProvider;

public class ShareFileProvider extends FileProvider {}
