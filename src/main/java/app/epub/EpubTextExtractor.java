/*
 * Extracts plain text from an EPUB into a file. readZipEntries first loads every file entry of the
 * archive into memory, and every later step looks its bytes up in that map. findOpfPath reads
 * META-INF/container.xml to locate the package file. parseOpf fills the caller's list and map with
 * the spine order and the manifest id-to-href table. extractText then writes the stripped text of
 * each spine item to outFile in that order, silently skipping items it cannot resolve.
 */
package app.epub;

import com.elvator.support.Log;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Safelist;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * EPUB文本提取工具类
 * 从EPUB文件中提取完整文本内容
 * 使用ZipInputStream读取内容
 */
public class EpubTextExtractor {
	
	/**
	 * 去除HTML标签
	 * @param html HTML内容
	 * @return 纯文本内容
	 */
	private static String stripHtml(String html) {
		// A null input gives null, which extractText skips instead of writing.
		if (html == null) return null;
		Document doc = Jsoup.parse(html);
		Document.OutputSettings settings = new Document.OutputSettings();
		settings.prettyPrint(false);
		doc.outputSettings(settings);
		// The markers are inserted as a literal backslash-n text pair so they survive as text and
		// are turned into real newlines on the next line. Each br gets one newline after it and
		// each p gets two before it.
		doc.select("br").append("\\n");
		doc.select("p").prepend("\\n\\n");
		html = doc.html().replaceAll("\\\\n", "\n");
		// Safelist.none drops every tag and keeps only text, and prettyPrint(false) keeps the
		// inserted newlines from being reformatted.
		return Jsoup.clean(html, "", Safelist.none(), new Document.OutputSettings().prettyPrint(false));
	}

	/**
	 * 提取EPUB文件的全部文本内容
	 * 按照原文顺序提取，使用ZipInputStream读取
	 * @param path EPUB文件绝对路径
	 * @param outFile 输出文件
	 * @throws IOException 读取异常
	 */
	public static void extractText(String path, File outFile) throws IOException {
		Log.e("Util_", "[extractText]=======path:" + path);

		// 读取ZIP文件中的所有条目
		Map<String, byte[]> zipEntries = readZipEntries(path);
		
		// 查找OPF文件路径
		String opfPath = findOpfPath(zipEntries);
		// A null path means container.xml is missing or has no rootfile element.
		if (opfPath == null) {
			throw new IOException("Cannot find OPF file in EPUB");
		}
		
		// 解析OPF获取阅读顺序
		List<String> spineItems = new LinkedList<String>();
		Map<String, String> manifest = new LinkedHashMap<String, String>();
		parseOpf(zipEntries, opfPath, spineItems, manifest);
		
		// 获取OPF目录作为基础路径
		String opfDir = opfPath;
		// For "OEBPS/content.opf" the base becomes "OEBPS/", and for "content.opf" it becomes "".
		int lastSlash = opfPath.lastIndexOf('/');
		if (lastSlash >= 0) {
			opfDir = opfPath.substring(0, lastSlash + 1);
		} else {
			opfDir = "";
		}
		
		// 按阅读顺序提取文本
		BufferedWriter out = new BufferedWriter(new FileWriter(outFile));
		// The finally block flushes and closes the writer even if parsing a chapter throws.
		try {
			for (String idref : spineItems) {
				String href = manifest.get(idref);
				// A spine idref with no manifest entry is skipped.
				if (href == null) continue;
				
				String contentPath = opfDir + href;
				byte[] contentBytes = zipEntries.get(contentPath);
				if (contentBytes == null) {
					// 尝试不带opfDir前缀的路径
					contentBytes = zipEntries.get(href);
				}
				if (contentBytes == null) continue;
				
				// Content is always decoded as UTF-8, whatever encoding the chapter declares.
				String content = new String(contentBytes, StandardCharsets.UTF_8);
				String text = stripHtml(content);
				if (text != null) {
					out.append(text);
				}
			}
		} finally {
			out.flush();
			out.close();
		}
	}
	
	/**
	 * 从container.xml查找OPF文件路径
	 */
	private static String findOpfPath(Map<String, byte[]> zipEntries) throws IOException {
		byte[] containerBytes = zipEntries.get("META-INF/container.xml");
		if (containerBytes == null) {
			return null;
		}
		
		try {
			DocumentBuilder builder = newDocumentBuilder();
			org.w3c.dom.Document doc = builder.parse(new ByteArrayInputStream(containerBytes));
			
			// Only the first rootfile is used.
			NodeList rootfiles = doc.getElementsByTagName("rootfile");
			if (rootfiles.getLength() > 0) {
				Element rootfile = (Element) rootfiles.item(0);
				// DOM getAttribute returns an empty string when the attribute is missing. parseOpf
				// then finds no entry under "" and throws "OPF file not found".
				return rootfile.getAttribute("full-path");
			}
		} catch (Exception e) {
			throw new IOException("Failed to parse container.xml", e);
		}
		
		return null;
	}
	
	/**
	 * 解析OPF文件获取spine和manifest
	 */
	private static void parseOpf(Map<String, byte[]> zipEntries, String opfPath, 
			List<String> spineItems, Map<String, String> manifest) throws IOException {
		byte[] opfBytes = zipEntries.get(opfPath);
		if (opfBytes == null) {
			throw new IOException("OPF file not found: " + opfPath);
		}
		
		try {
			DocumentBuilder builder = newDocumentBuilder();
			org.w3c.dom.Document doc = builder.parse(new ByteArrayInputStream(opfBytes));
			
			// 解析manifest
			NodeList items = doc.getElementsByTagName("item");
			for (int i = 0; i < items.getLength(); i++) {
				Element item = (Element) items.item(i);
				String id = item.getAttribute("id");
				String href = item.getAttribute("href");
				if (id != null && href != null) {
					manifest.put(id, href);
				}
			}
			
			// 解析spine
			NodeList itemrefs = doc.getElementsByTagName("itemref");
			// Idrefs are appended in document order, which becomes the output order.
			for (int i = 0; i < itemrefs.getLength(); i++) {
				Element itemref = (Element) itemrefs.item(i);
				String idref = itemref.getAttribute("idref");
				if (idref != null) {
					spineItems.add(idref);
				}
			}
		} catch (Exception e) {
			throw new IOException("Failed to parse OPF file: " + opfPath, e);
		}
	}
	
	/**
	 * 创建不解析外部实体的XML解析器
	 */
	private static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// These settings stop the parser from loading external entities and DTDs when it reads
		// container.xml or the OPF. If the platform parser does not support a feature, setFeature
		// throws ParserConfigurationException, which the callers wrap in an IOException.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setXIncludeAware(false);
		return factory.newDocumentBuilder();
	}
	
	/**
	 * 从输入流读取字节
	 */
	private static byte[] readStream(InputStream is) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int len;
		// On a ZipInputStream, -1 marks the end of the current entry, not of the whole archive.
		while ((len = is.read(buffer)) != -1) {
			baos.write(buffer, 0, len);
		}
		return baos.toByteArray();
	}
	
	/**
	 * 使用ZipInputStream读取ZIP文件中的所有条目
	 * 提取逻辑说明：
	 * 1. 使用ZipInputStream读取ZIP文件的所有条目（包括文件和目录）
	 * 2. 对于目录条目，跳过（不需要存储）
	 * 3. 对于文件条目，读取所有字节并存储到Map中，键为完整的条目路径
	 * 4. 使用try-with-resources确保流正确关闭，避免资源泄漏
	 */
	private static Map<String, byte[]> readZipEntries(String path) throws IOException {
		Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
		// The whole archive is held in memory, keyed by full entry name. A repeated name keeps the
		// later bytes.
		try (ZipInputStream zis = new ZipInputStream(new FileInputStream(path))) {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				// 跳过目录条目，只处理文件条目
				if (!entry.isDirectory()) {
					// 将文件内容读取为字节数组并存储，使用完整的条目路径作为键
					entries.put(entry.getName(), readStream(zis));
				}
				// 关闭当前条目，准备读取下一个条目
				zis.closeEntry();
			}
		}
		return entries;
	}
}
