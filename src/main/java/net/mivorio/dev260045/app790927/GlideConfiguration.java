/*
 * A Glide module that makes Glide prefer ARGB_8888 when decoding images and leaves its default
 * components unchanged.
 */
package net.mivorio.dev260045.app790927;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Glide configuration
 *
 */

public class GlideConfiguration implements GlideModule
{
    @Override
    public final void applyOptions(Context context, GlideBuilder builder)
    {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide keeps its default loaders.
     */
    @Override
    public final void registerComponents(Context context, Glide glide)
    {
    }
}
