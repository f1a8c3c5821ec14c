/*
 * Glide app module that turns off reading Glide modules from the manifest.
 */
package com.fenrivel.hulovpn.imageloader;

import com.bumptech.glide.module.AppGlideModule;

public class HaloGlideModule extends AppGlideModule {
    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }
}
