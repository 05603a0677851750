package app.codec;

import cn.hutool.core.codec.PercentCodec;
import cn.hutool.core.net.RFC3986;

/** The percent codecs of URL paths and queries (RFC 3986). */
public final class PercentCodecs {
	public static final PercentCodec PATH_FIRST = RFC3986.SEGMENT_NZ_NC;
	public static final PercentCodec PATH_SEGMENT = RFC3986.SEGMENT;
	public static final PercentCodec QUERY_KEY = RFC3986.QUERY_PARAM_NAME;
	public static final PercentCodec QUERY_VALUE = RFC3986.QUERY_PARAM_VALUE;
	public static final PercentCodec QUERY_KEY_STRICT = RFC3986.QUERY_PARAM_NAME_STRICT;
	public static final PercentCodec QUERY_VALUE_STRICT = RFC3986.QUERY_PARAM_VALUE_STRICT;
}
