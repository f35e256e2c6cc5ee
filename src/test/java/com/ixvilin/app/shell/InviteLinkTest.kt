/*
 * Checks that InviteLink.parse accepts the web and app link forms, rejects other inputs, and reads
 * back what url builds.
 */
package com.ixvilin.app.shell

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class InviteLinkTest {
    @Test
    fun acceptsTheUniversalAndAppLinkFormsAndUppercasesTheCode() {
        // These cover lower-case https, a www host over http with a trailing slash, and the app
        // scheme in mixed case. All of them give the upper-case code.
        for (url in listOf("https://runclub.example/s/ab12cd34", "http://www.runclub.example/s/AB12CD34/", "ixvilin://s/Ab12Cd34")) {
            assertEquals(url, "AB12CD34", InviteLink.parse(url))
        }
        assertEquals("AB12CD34", InviteLink.parse(InviteLink.url("ab12cd34")))
    }

    @Test
    fun rejectsOtherHostsPathsAndCodeShapes() {
        // Rejected in turn: null, another host, a wrong path segment, a seven-character code, a
        // dash in the code, a wrong app path, another scheme, and plain text.
        for (url in listOf(null, "https://evil.example/s/AB12CD34", "https://runclub.example/x/AB12CD34", "https://runclub.example/s/AB12CD3",
                "https://runclub.example/s/AB12-D34", "ixvilin://x/AB12CD34", "ftp://runclub.example/s/AB12CD34", "not a url")) {
            assertNull(url, InviteLink.parse(url))
        }
    }
}
