package net.mivorio.dev260045.app790927;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Glide configuration
 *
 */

public class GlideConfiguration implements a
{
    @Override
    public final void a(GlideBuilder builder)
    {
        // PREFER_ARGB_8888 uses 4 bytes per pixel, so 1000x1000 takes about 4 MB.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
