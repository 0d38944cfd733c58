package app.gif.decode;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Option;

/**
 * Holds only static option constants, each identified by its key string and default value.
 */
public abstract class  GifOptions {
    /**
     * When set, {@link StreamGifDecoder} does not handle GIF streams. Defaults to false.
     */
    public static final Option<Boolean> disableAnimation =
            Option.memory("com.bumptech.glide.load.resource.gif.GifOptions.DisableAnimation", false);

    /**
     * Decode format option for GIFs.
     *
     * <p>The default is {@link DecodeFormat#DEFAULT}.
     */
     public static final Option<DecodeFormat> decodeFormat =
            Option.memory(
                    "com.bumptech.glide.load.resource.gif.GifOptions.DecodeFormat", DecodeFormat.DEFAULT);
}
