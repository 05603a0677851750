package app.codec;

import cn.hutool.core.codec.PercentCodec;
import cn.hutool.core.net.FormUrlencoded;

/** The application/x-www-form-urlencoded codec. */
public final class FormCodecs {
	public static final PercentCodec FORM = FormUrlencoded.ALL;
}
