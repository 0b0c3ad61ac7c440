/*
 * Pure checks of HostPolicy's same-origin rule, PayloadPush's filtering of push URLs, and when
 * SincronizacaoToken sends or rearms the token.
 */
package br.com.elmetec

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RegrasTest {

    @Test
    fun soAMesmaOrigemDoPortalEPermitida() {
        assertTrue(HostPolicy.permite("$PORTAL/avisos?x=1", PORTAL))
        // Scheme and host match regardless of case, and an explicit default port equals none in
        // both directions: 443 for https and 80 for http.
        assertTrue(HostPolicy.permite("HTTPS://Portal.Example:443/", PORTAL))
        assertTrue(HostPolicy.permite("http://portal.example/", "http://portal.example:80"))
        // Each of these is refused: a subdomain, a longer host, another port, http against https,
        // another scheme, and user-info before a matching host. A host with a space and a relative
        // path are refused as well.
        for (url in listOf("https://sub.portal.example/", "https://portal.example.atacante.example/",
            "https://portal.example:8443/", "http://portal.example/", "ftp://portal.example/",
            "https://outro.example@portal.example/", "https://portal example/", "/avisos")) {
            assertFalse(url, HostPolicy.permite(url, PORTAL))
        }
    }

    @Test
    fun pushSoLevaAUrlDoProprioPortal() {
        assertEquals("$PORTAL/avisos/7", PayloadPush.destino(PORTAL, "$PORTAL/avisos/7"))
        assertNull(PayloadPush.destino(PORTAL, "https://outro.example/avisos"))
        // An empty URL gives null instead of an exception.
        assertNull(PayloadPush.destino(PORTAL, ""))
    }

    @Test
    fun tokenVaiUmaVezDePaginaDoPortalEOLoginPedeNovoEnvio() {
        assertTrue(SincronizacaoToken.deveEnviar("$PORTAL/inicio", PORTAL, jaEnviou = false))
        assertFalse(SincronizacaoToken.deveEnviar("$PORTAL/inicio", PORTAL, jaEnviou = true))
        assertFalse(SincronizacaoToken.deveEnviar("$PORTAL/login", PORTAL, jaEnviou = false))
        assertFalse(SincronizacaoToken.deveEnviar("https://outro.example/inicio", PORTAL, jaEnviou = false))
        // A trailing slash is ignored when recognising the login path.
        assertTrue(SincronizacaoToken.deveReiniciar("$PORTAL/login/", PORTAL))
        assertFalse(SincronizacaoToken.deveReiniciar("$PORTAL/inicio", PORTAL))
        assertFalse(SincronizacaoToken.deveReiniciar("https://outro.example/login", PORTAL))
    }
}
