package com.lorlabex.tools.support;

import android.support.v4.content.FileProvider;

/**
 * The SDK's own FileProvider (authority "<package>.kg.tools.fileprovider"), so it does not clash
 * with a provider of the game.
 */
public class KGFileProvider extends FileProvider {
}
