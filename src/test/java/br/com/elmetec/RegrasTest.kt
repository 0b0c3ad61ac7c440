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
        assertTrue(HostPolicy.permite("HTTPS://Portal.Example:443/", PORTAL))
        assertTrue(HostPolicy.permite("http://portal.example/", "http://portal.example:80"))
        for (url in listOf("https://sub.portal.example/", "https://portal.example.atacante.example/",
            "https://portal.example:8443/", "http://portal.example/", "ftp://portal.example/",
            "https://outro.example@portal.example/", "https://portal example/", "/avisos")) {
            assertFalse(url, HostPolicy.permite(url, PORTAL))
        }
    }

    @Test
    fun pushSoLevaAUrlDoProprioPortal() {
        assertEquals("$PORTAL/avisos/7", PayloadPush.destino(PORTAL, "$PORTAL/avisos/7"))
        for (url in listOf("https://outro.example/avisos", "http://portal.example/avisos",
            "https://portal.example:8443/avisos", "", "https://portal example/%")) {
            assertNull(url, PayloadPush.destino(PORTAL, url))
        }
    }

    @Test
    fun tokenVaiUmaVezDePaginaDoPortalForaDoLogin() {
        assertTrue(SincronizacaoToken.deveEnviar("$PORTAL/inicio", PORTAL, jaEnviou = false))
        assertFalse(SincronizacaoToken.deveEnviar("$PORTAL/inicio", PORTAL, jaEnviou = true))
        assertFalse(SincronizacaoToken.deveEnviar("$PORTAL/login", PORTAL, jaEnviou = false))
        assertFalse(SincronizacaoToken.deveEnviar("https://outro.example/inicio", PORTAL, jaEnviou = false))
    }

    @Test
    fun soOLoginDoPortalPedeNovoEnvio() {
        assertTrue(SincronizacaoToken.deveReiniciar("$PORTAL/login", PORTAL))
        assertFalse(SincronizacaoToken.deveReiniciar("$PORTAL/inicio", PORTAL))
        assertFalse(SincronizacaoToken.deveReiniciar("https://outro.example/login", PORTAL))
    }
}
