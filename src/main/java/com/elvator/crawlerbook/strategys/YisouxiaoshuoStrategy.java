/*
 * Finds chapter text by page structure rather than by a fixed selector. getContent first looks for
 * the element with the most direct <br> children and keeps text from runs of at least three
 * breaks; if that yields nothing, it returns the text of the element with the most direct <p>
 * children. getChapterList follows the pager's next link page by page until none is found. The
 * Type enum builds category URLs from the URL-encoded display name.
 */
package com.elvator.crawlerbook.strategys;

import com.elvator.crawlerbook.bean.CrawlChapter;
import com.elvator.support.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class YisouxiaoshuoStrategy extends BaseCrawlStrategy {

    private enum Type {
        SEARCH_NOVEL("搜索小说"),XUANHUAN("玄幻奇幻"),DUSHI("现代都市"),WUXIA("武侠仙侠"),JUNSHI("历史军事"),JUQING("现代言情"),WANGYOU("游戏竞技"),KEHUAN("科幻小说"),ZHENTAN("幻想言情"),YANQING("古代言情"),
        TONGREN("同人小说"),QINGXIAOSHUO("短篇"),XIAOYUAN("女生悬疑"),LISHI("历史军事"),LINGYI("灵异悬疑"),QINGCHUN("浪漫青春"),JISHI("现代文学"),MINGZHU("经典名著"),QITA("其他出版"),ERCIYUAN("二次元");
        private String name;
        Type(String name){
            this.name = name;
        }
        /**
         * The display name is URL-encoded as UTF-8. tp 1 gives the category page and ignores tpg,
         * while any other tp gives the list page with tpg and tp as parameters.
         */
        public String getUrl(int tpg,int tp) throws UnsupportedEncodingException {
            String base = URLEncoder.encode(name,"utf-8");
            if(tp == 1)
                return "http://book.easou.com/" + MessageFormat.format("w/cat_{0}.html", base);
            else
                return "http://book.easou.com/" + MessageFormat.format("w/list/{0}_3.html?attb=&s=&tpg={1}&tp={2}", base, tpg, tp);
        }
    }

    @Override
    public String getContent(CrawlChapter chapter) throws Exception {
        String url = chapter.getUrl();
        Log.d(url);
        Element doc = fetchDocument(url);
        // Holds every element of the document in document order, the document itself included.
        Elements eles = doc.getAllElements();
        String[] labels = new String[]{"br", "p"};
        for (String label : labels) {
            Element maxContainer = null;
            int max = 0;
            for (int i = 0; i < eles.size(); i++) {
                Element ele = eles.get(i);
                Elements children = ele.children();
                Iterator<Element> iter = children.iterator();
                // Children whose tag is not the current label are dropped from the list, so count
                // is the number of direct children with that tag.
                while (iter.hasNext()) {
                    if(!iter.next().tagName().equals(label))
                        iter.remove();
                }
                int count = children.select(label).size();
                // With >= a later element wins ties. When no element has the label at all,
                // maxContainer ends as the last element, so it is never null below.
                if (count >= max) {
                    max = count;
                    maxContainer = ele;
                }
            }

            // The p pass returns even an empty string, which makes it the final fallback.
            if(label.equals("p")) {
                return maxContainer.text();
            }

            StringBuilder sb = new StringBuilder();
            // Comments are removed; the greedy .* cuts from the first <!-- to the last --> on a
            // line.
            String content = maxContainer.html().replace("&nbsp;", " ").replaceAll("<!--.*-->", "");

            // Keep only text from runs of at least three consecutive <label> tags
            Pattern pattern = Pattern.compile("</?[a-z]+[^>]*>");
            Matcher matcher = pattern.matcher(content);
            int lastIdx = 0;
            StringBuilder temp = new StringBuilder();
            int conCount = 0;
            // currLine is the text before each tag. Text before the first three labels waits in
            // temp and is flushed at the third. Any other tag resets the run. Example:
            // "a<br>b<br>c<br>d<p>" keeps "abcd". d is kept because conCount reached 3 before <p>.
            while (matcher.find()) {
                int idx = matcher.end();
                String tag = matcher.group();
                // Takes the text between the previous tag and this one.
                String currLine = content.substring(lastIdx, idx - tag.length());
                // A piece holding this fixed phrase is blanked but still counts toward the run.
                if(currLine.contains("天才壹秒記住"))
                    currLine = "";
                // Only the exact form <br> or <p> counts. <br/> or a tag with attributes resets
                // the run.
                if(tag.equals("<" + label +">")) {
                    conCount++;
                    if(conCount > 3)
                        sb.append(currLine);
                    else if(conCount == 3){
                        sb.append(temp);
                        sb.append(currLine);
                        temp.delete(0, temp.length());
                    }
                    else {
                        temp.append(currLine);
                    }
                }
                else {
                    // A non-label tag ends the run. The text before it is kept only if the run had
                    // reached three, and any pending text in temp is dropped.
                    if(conCount >= 3){
                        sb.append(currLine);
                    }
                    temp.delete(0, temp.length());
                    conCount = 0;
                }
                lastIdx = idx;
            }
            // Text after the last tag is kept only if the run already reached three.
            if(conCount >= 3)
                sb.append(content.substring(lastIdx));

            Log.d(sb.toString());

            // An empty result from the br pass falls through to the p pass.
            if(sb.length() > 0)
                return sb.toString();
        }
        return "";
    }

    @Override
    public List<CrawlChapter> getChapterList() throws Exception {
        String url = novel.getLastChapterUrl();
        List<CrawlChapter> chapters = new ArrayList<>();
        // Starts at lastChapterUrl and fetches pager pages in turn, appending their chapter links
        // in order.
        do {
            Element doc = fetchDocument(url);
            Elements eles = doc.select("div.category > ul > li > span > a.common");
            for (int i = 0; i < eles.size(); i++) {
                Element ele = eles.get(i);
                String href = ele.absUrl("href");
                String name = ele.text();
                CrawlChapter chapter = new CrawlChapter();
                chapter.setUrl(href);
                Log.d(href);
                chapter.setName(name);
                Log.d(name);
                chapters.add(chapter);
            }
            Elements pageEles = doc.select("div.pager > div.wrap > a.common");
            url = null;
            // url becomes the href of the last a.common that holds span.next. If none holds one,
            // url stays null and the loop ends.
            for (Element pageEle : pageEles) {
                Element ele = pageEle.select("span.next").first();
                if(ele != null)
                    url = pageEle.absUrl("href");
            }
        }while (url != null);
        return chapters;
    }
}
