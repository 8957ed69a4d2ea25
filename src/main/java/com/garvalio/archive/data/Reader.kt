/*
 * Turns a lenient JSON-like tuning script into a GameTunePanel. Reader is a recursive-descent
 * scanner whose methods share one cursor, pos, and return maps, lists or trimmed strings, numbers
 * included. GameScriptParser reads the root once, takes its groups list and keeps only groups with
 * a title and at least one option.
 */
package com.garvalio.archive.data

import com.garvalio.archive.model.GameTuneGroup
import com.garvalio.archive.model.GameTunePanel

/** 单次下沉的递归下降 */
private class Reader(private val text: String) {
    /**
     * Index of the next unread character, shared by every read method.
     */
    private var pos = 0

    fun readValue(): Any? {
        skipSpace()
        if (pos >= text.length) return null
        return when (text[pos]) {
            '{' -> readObject()
            '[' -> readArray()
            '\'', '"' -> readString()
            else -> readBare()
        }
    }

    private fun readObject(): Map<String, Any?> {
        val map = LinkedHashMap<String, Any?>()
        pos++ // {
        while (pos < text.length && text[pos] != '}') {
            skipSpace()
            if (pos >= text.length || text[pos] == '}') break
            // 起始即遇到分隔符(畸形/残缺)则跳过
            if (text[pos] == ',') { pos++; continue }
            val start = pos
            val key = readKey()
            // For {[1],b:2}, readKey returns null at '[', skipEntry passes [1] and stops at the
            // comma, and b:2 is then read normally.
            if (key != null) {
                skipSpace()
                // A missing colon is tolerated: for {a 1} the key a is read, no colon is found,
                // and 1 becomes its value.
                if (pos < text.length && text[pos] == ':') pos++
                map[key] = readValue()
            } else {
                // 残缺 key: 向前推进到下一个未嵌套的 ',' 或闭合括号再继续
                skipEntry()
            }
            skipSpace()
            if (pos < text.length && text[pos] == ',') pos++
            // 任何路径都必须前进, 杜绝死循环
            if (pos == start) pos++
        }
        if (pos < text.length) pos++ // }
        return map
    }

    /**
     * 对象 key:
     *  - 引号字符串 / 非空的裸 token。
     *  - 遇到结构字符则返回 null。
     */
    private fun readKey(): String? {
        skipSpace()
        if (pos >= text.length) return null
        return when (text[pos]) {
            '\'', '"' -> readString()
            '{', '[', '}', ']', ',', ':' -> null
            else -> readBare().takeIf { it.isNotEmpty() }
        }
    }

    private fun readArray(): List<Any?> {
        val list = ArrayList<Any?>()
        pos++ // [
        while (pos < text.length && text[pos] != ']') {
            skipSpace()
            if (pos >= text.length || text[pos] == ']') break
            if (text[pos] == ',') { pos++; continue }
            val start = pos
            // At a stray ':' readBare consumes nothing, so an empty element is added and the
            // forced step below skips the colon.
            list.add(readValue())
            skipSpace()
            if (pos < text.length && text[pos] == ',') pos++
            if (pos == start) pos++ // 必须前进
        }
        if (pos < text.length) pos++ // ]
        return list
    }

    private fun readString(): String {
        val quote = text[pos]
        pos++
        val sb = StringBuilder()
        while (pos < text.length) {
            val ch = text[pos]
            if (ch == '\\' && pos + 1 < text.length) {
                val esc = text[pos + 1]
                val hex = if (esc == 'u' && pos + 5 < text.length) {
                    text.substring(pos + 2, pos + 6).toIntOrNull(16)
                } else null
                if (hex != null) { sb.append(hex.toChar()); pos += 6; continue }
                sb.append(
                    when (esc) {
                        'n' -> '\n'; 't' -> '\t'; 'r' -> '\r'; else -> esc
                    }
                )
                pos += 2
                continue
            }
            if (ch == quote) { pos++; return sb.toString() }
            sb.append(ch); pos++
        }
        return sb.toString()
    }

    private fun readBare(): String {
        val s = pos
        // Whitespace ends a bare token, so an unquoted value with spaces splits into separate
        // tokens and must be quoted to stay whole.
        while (pos < text.length && !isBareEnd(text[pos])) pos++
        return text.substring(s, pos).trim()
    }

    private fun isBareEnd(c: Char): Boolean =
        c == ',' || c == ':' || c == '{' || c == '[' || c == '}' || c == ']' || c.isWhitespace()

    private fun skipSpace() { while (pos < text.length && text[pos].isWhitespace()) pos++ }

    /** 跳过到下一个未嵌套的 ',' 或 '}' / ']' 之前(用于恢复畸形词条) */
    private fun skipEntry() {
        // Depth of brackets opened inside the skipped entry; commas and closers only count at
        // depth zero, and the closer is left for the caller's loop.
        var nest = 0
        while (pos < text.length) {
            val c = text[pos]
            when {
                c == '{' || c == '[' -> { nest++; pos++ }
                c == '}' || c == ']' -> { if (nest == 0) return; nest--; pos++ }
                c == ',' && nest == 0 -> return
                else -> pos++
            }
        }
    }
}

/**
 * 解析后端下发的游戏调优脚本（宽松 JSON，允许单引号）：
 * `{groups:[{title:'画质',options:['流畅','均衡','高清']}]}`，也接受顶层直接是分组数组；
 * 选项可为字符串或带 `name` / `label` 的对象。缺标题或无选项的分组丢弃，一组不剩时返回 null。
 */
object GameScriptParser {

    fun parse(script: String?, gameName: String): GameTunePanel? {
        if (script.isNullOrBlank()) return null
        // A map root supplies its groups entry and a list root is used directly; anything else
        // ends parsing with null.
        val rawGroups = when (val root = Reader(script).readValue()) {
            is Map<*, *> -> root["groups"] as? List<*>
            is List<*> -> root
            else -> null
        } ?: return null
        val groups = rawGroups.mapNotNull { toGroup(it) }
        if (groups.isEmpty()) return null
        return GameTunePanel(gameName, groups)
    }

    private fun toGroup(raw: Any?): GameTuneGroup? {
        val map = raw as? Map<*, *> ?: return null
        // Bare tokens parse as strings, so an unquoted title like 123 is accepted, while an object
        // or list title drops the group.
        val title = (map["title"] as? String)?.trim()
        if (title.isNullOrEmpty()) return null
        val options = (map["options"] as? List<*>).orEmpty().mapNotNull { toOption(it) }
        if (options.isEmpty()) return null
        return GameTuneGroup(title, options)
    }

    private fun toOption(raw: Any?): String? {
        val text = when (raw) {
            is String -> raw
            is Map<*, *> -> (raw["name"] as? String)?.takeIf { it.isNotBlank() } ?: raw["label"] as? String
            else -> null
        }
        return text?.trim()?.takeIf { it.isNotEmpty() }
    }
}
