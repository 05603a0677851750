package callback

/** 无参回调，返回一个值（如取消检查）。 */
typealias CrawlEngine<T> = () -> T
