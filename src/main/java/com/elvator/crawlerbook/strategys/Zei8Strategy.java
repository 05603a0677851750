/*
 * Crawl strategy for one site whose chapter-list step only advances the inherited progress
 * counters, with a private enum pairing each genre label with the path segment its paged listing
 * URLs use.
 */
package com.elvator.crawlerbook.strategys;

import com.elvator.crawlerbook.bean.CrawlChapter;

import java.text.MessageFormat;
import java.util.List;

public class Zei8Strategy extends BaseCrawlStrategy {
    @Override
    public List<CrawlChapter> getChapterList() throws Exception {
        // With limit starting at 1, this leaves progress 1 and limit 2, so a later checkNovel for
        // the same novel returns false until progress reaches limit.
        progress = 1;
        limit ++;
        return null;
    }

    @Override
    public String getContent(CrawlChapter chapter) throws Exception {
        return null;
    }

    private enum Type {
        DONGFANGXUANHUAN("东方玄幻", "xuanhuan"),
        CHUANTONGWUXIA("传统武侠", "chuantongwuxia"),
        KONGBUJINGSONG("恐怖惊悚", "kongbujing"),
        XIANDAIDUSHI("现代都市", "xiandaidushi"),
        RENWUZHUANJI("人物传记", "renwuchuanji"),
        WANGYOUDONGMAN("网游动漫", "wangyoudongman"),
        LISHIJUNSHI("历史军事", "junshilishi"),
        RENDIANZIYUAN("热点资源", "redianziyuan"),
        XIFANGQIHUAN("西方奇幻", "xifangqihuan"),
        XIANXIAXIUZHEN("仙侠修真", "xianxiaxiuzhen"),
        ZHENTANTUILI("侦探推理", "zhentantuili"),
        JINGDIANKEHUAN("经典科幻", "jingdiankehuan"),
        MINGZHUZAZHI("名著杂志", "mingzhuzazhi"),
        LISHICHUANYUE("历史穿越", "lishichuanyue"),
        CHUANTONGYANQING("传统言情", "chuantongyanqing"),
        DUSHISHEHUI("都市社会", "dushishehui"),
        HUANXIANGXIANYAN("幻想现言", "huanxiangxianyan"),
        DANMEIBAIHE("耽美百合", "danmeibaihe");

        private String name, cla;

        Type(String name, String cla) {
            this.name = name;
            this.cla = cla;
        }

        /**
         * Page 1 maps to the bare genre directory, e.g. xuanhuan/, and later pages to an index
         * file, e.g. page 3 gives xuanhuan/index_3.html; the # pattern stops MessageFormat adding
         * grouping separators, so page 1000 stays index_1000.
         */
        public String getUrl(int page) {
            return "http://www.zei8.me/" + (page == 1 ? MessageFormat.format("{0}/", cla) : MessageFormat.format("{0}/index_{1,number,#}.html", cla, page));
        }
    }
}
