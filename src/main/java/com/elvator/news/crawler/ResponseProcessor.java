/*
 * Narrows an HTTP response by running a list of DOTALL regex rules in order, each applied to the
 * output of the previous one, and keeping capture group 1 of the first match.
 */
package com.elvator.news.crawler;

import com.elvator.news.entity.CrawlRule;

import util.StringUtils2;
import util.Logger2;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 响应预处理 — 正则提取HTML片段
 * 
 * 对HTTP响应内容进行正则预处理，提取目标HTML片段。
 * 例如从JS变量中提取JSON，或从混合内容中提取特定段落。
 */
public class ResponseProcessor {

    /**
     * 对响应内容应用正则处理规则
     * 
     * @param content 原始响应内容
     * @param config 响应处理配置
     * @return 处理后的内容（提取的第一个捕获组）
     */
    public static String processResponse(String content, CrawlRule.ResponseProcessConfig config) {
        if (config == null || StringUtils2.isEmpty(content)) {
            return content;
        }

        List<CrawlRule.RegexRule> rules = config.getRegexRules();
        if (rules == null || rules.isEmpty()) {
            return content;
        }

        // A rule with no match, or one whose group 1 did not take part in the match, leaves
        // content unchanged for the next rule.
        for (int ruleIndex = 0; ruleIndex < rules.size(); ruleIndex++) {
            CrawlRule.RegexRule rule = rules.get(ruleIndex);
            if (rule == null || StringUtils2.isEmpty(rule.getPattern())) {
                continue;
            }

            try {
                // An invalid pattern, or one with no capture group (group(1) then throws), is
                // caught below; that rule is logged and skipped.
                Pattern pattern = Pattern.compile(rule.getPattern(), Pattern.DOTALL);
                Matcher matcher = pattern.matcher(content);

                String result = null;
                int matchCount = 0;

                // Later matches are only counted; their groups are ignored.
                while (matcher.find()) {
                    matchCount++;
                    if (matchCount == 1) {
                        // 提取第一个捕获组
                        result = matcher.group(1);
                    }
                }

                // 如果找到匹配，更新content；否则保持原content
                if (matchCount > 0 && result != null) {
                    content = result;
                }
            } catch (Exception e) {
                // 单个规则失败不影响其他规则
                Logger2.error("RegexProcessor", "Regex rule #" + ruleIndex + " failed: " 
                        + rule.getPattern() + ": " + e.getMessage());
            }
        }

        Logger2.info("RegexProcessor", "Regex processing result: " + content);
        return content;
    }
}
