/*
 * Checked exception, with no message or cause, that the parser throws when it rejects a response's
 * content.
 */
package com.jalreza.videoincentive;

/**
 * レスポンス解析用例外クラス
 *
 */
class AdstirVideoParserException extends Exception {
    private static final long serialVersionUID = 3305272183853450777L;

    public AdstirVideoParserException() {
    }
}
