package jp.co.vellato.android.spcms;

/**
 * REST API 呼び出しのオプションです。
 * 現在の API はオプションを取らないため、ContentsManager#getAllProducts には null を渡します。
 */
public final class RestAPIOptions {
}
