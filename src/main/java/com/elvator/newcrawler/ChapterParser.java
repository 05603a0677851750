/*
 * Fetches web pages with Jsoup and pulls chapter lists and chapter text out of them using rule
 * strings held by a Chapter. fetchChapterList loads the novel's chapter-list page, selects one
 * element per entry with the list rule, and reads each name and URL through extractField.
 * fetchContent loads one chapter's page, extracts its body with extractText and applies the
 * optional clean replacements. Both get their page from fetchDocument.
 */
package com.elvator.newcrawler;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.newcrawler.bean.Chapter;
import com.elvator.newcrawler.bean.CrawlChapter;
import com.elvator.newcrawler.bean.CrawlNovel;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ChapterParser
{
	private static String baseUrl;

	public static String fetchContent(CrawlChapter cache, Chapter newCrawler) throws Exception
	{
		String dt = cache.getUrl();
		String cleanStr = newCrawler.getClean();
		Map<String, String> cleanMap = null;

		// The clean rule is a JSON object mapping each text to find onto its replacement.
		if (!TextUtils.isEmpty(cleanStr))
		{
			cleanMap = JSON.parseObject(cleanStr, new TypeReference<HashMap<String, String>>()
			{
			});
		}

		Document doc = fetchDocument(dt);
		String content = extractText(doc, newCrawler.getContent());

		if (null != cleanMap && null != content)
		{
			// Each key is replaced literally wherever it occurs; HashMap order is unspecified, so
			// overlapping keys may be applied in any order.
			for (Map.Entry<String, String> en : cleanMap.entrySet())
			{
				content = content.replace(en.getKey(), en.getValue());
			}
		}
		return content;
	}

	public static List<CrawlChapter> fetchChapterList(CrawlNovel newCrawling, Chapter newCrawler) throws Exception
	{
		List<CrawlChapter> chapters = new ArrayList<CrawlChapter>();
		String targetPageUrl = newCrawling.getChaptersUrl();
		Document doc = fetchDocument(targetPageUrl);
		Elements elements = doc.select(newCrawler.getList());

		for (Element element : elements)
		{
			String name = extractField(element, newCrawler.getName());
			String url = extractField(element, newCrawler.getUrl());
			// Entries missing either a name or a URL are dropped; the rest keep document order.
			if (TextUtils.isEmpty(name) || TextUtils.isEmpty(url))
			{
				continue;
			}
			CrawlChapter fc = new CrawlChapter();
			fc.setName(name);
			fc.setUrl(url);
			chapters.add(fc);
		}
		return chapters;
	}

	// sText has the form "selector、mode", mode being text, html or attrhref
	public static String extractText(Document doc, String sText)
	{
		try
		{
			if (!TextUtils.isEmpty(sText))
			{
				// A rule without the 、 separator, a selector that matches nothing, or an unknown
				// mode each end in null, the first two through the catch.
				String selector = sText.split("、")[0];
				String afExtract = sText.split("、")[1];
				Element element = doc.select(selector).first();

				if (TextUtils.equals("text", afExtract))
				{
					return element.text();
				}
				else if (TextUtils.equals("html", afExtract))
				{
					return element.html();
				}
				else if (TextUtils.equals("attrhref", afExtract))
				{
					return element.absUrl("href");
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	// sText has the form "selector、mode"; besides text, html and attrhref, "attrXxx" reads attribute Xxx
	public static String extractField(Element element, String sText)
	{
		try
		{
			if (!TextUtils.isEmpty(sText))
			{
				String selector = sText.split("、")[0];
				String afExtract = sText.split("、")[1];
				Element e = element.select(selector).first();
				if (null == e)
				{
					return null;
				}
				if (TextUtils.equals("text", afExtract))
				{
					return e.text();
				}
				else if (TextUtils.equals("html", afExtract))
				{
					return e.html();
				}
				else if (TextUtils.equals("attrhref", afExtract))
				{
					String href = e.absUrl("href");
					// absUrl is empty when the href cannot be resolved against the document's base
					// URI. Then, if baseUrl is set, the href is joined to baseUrl with exactly one "/".
					if (TextUtils.isEmpty(href) && !TextUtils.isEmpty(baseUrl))
					{
						if (e.attr("href").startsWith("/"))
						{
							href = baseUrl + e.attr("href");
						}
						else
						{
							href = baseUrl + "/" + e.attr("href");
						}
					}
					return href;
				}
				else if (afExtract.startsWith("attr"))
				{
					// For example, mode attrsrc reads the src attribute; attrhref is matched
					// earlier, so it gets URL resolution instead.
					return e.attr(afExtract.substring(4));
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	public static Document fetchDocument(String targetUrl) throws IOException
	{
		// Only SocketException is retried: the check sees 3, 2, 1 and then 0, so up to four
		// attempts are made before it is rethrown.
		int maxRepeatTime = 3;
		while (true)
		{
			try
			{
				return Jsoup.connect(targetUrl)
						.userAgent("Mozilla/5.0 (Windows NT 5.1; U; zh-cn; rv:1.9.1.6) Gecko/20091201 Firefox/3.5.6 Opera 10.70")
						.timeout(15000).get();
			}
			catch (SocketException ec)
			{
				if (maxRepeatTime-- <= 0)
				{
					throw ec;
				}
			}
			catch (IOException e)
			{
				// Other I/O errors, such as an HTTP error status or the 15-second timeout, are
				// rethrown at once.
				throw e;
			}
		}
	}
}
