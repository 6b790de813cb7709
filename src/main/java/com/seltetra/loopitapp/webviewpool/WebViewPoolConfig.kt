package com.seltetra.loopitapp.webviewpool

/**
 * WebView pool 설정.
 *
 * @property maxPoolSize      최대 동시 보유 WebView 수
 * @property acquireTimeoutMs WebView 획득 대기 timeout (ms)
 * @property enableAudioBlocker 새 WebView 에 AudioBlocker 적용 여부
 * @property baseScripts      새 WebView 에 적용할 baseline JS 목록
 * @property cookieHeader     (optional) 로그인 세션용 쿠키 헤더 값
 */
data class WebViewPoolConfig(
    val maxPoolSize: Int = 3,
    val acquireTimeoutMs: Long = 5_000L,
    val enableAudioBlocker: Boolean = true,
    val baseScripts: List<String> = emptyList(),
    val cookieHeader: String? = null,
)
