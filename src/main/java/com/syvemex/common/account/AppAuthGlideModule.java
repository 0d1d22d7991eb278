package com.syvemex.common.account;

import com.bumptech.glide.module.AppGlideModule;

/**
 * An empty AppGlideModule subclass that adds no Glide options of its own.
 */
public final class AppAuthGlideModule extends AppGlideModule {
}
