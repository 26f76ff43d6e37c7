/*
 * Checks Main's English version label, then that each of the three operator buttons opens its send
 * form and that the form in turn starts that operator's login form.
 */
package com.ralnevo.bgsmssender;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainTest extends AppTestCase {

    @Test
    public void eachOperatorButtonOpensItsFormWhichAsksForALogin() {
        assertEquals("Version 0.6.4", text(Robolectric.buildActivity(Main.class).setup().get(), R.id.txtVersion));
        started(openFromMain(R.id.btnMtel, MtelSendSMSForm.class).get(), MtelLoginForm.class);
        started(openFromMain(R.id.btnGlobul, GlobulSendSMSForm.class).get(), GlobulLoginForm.class);
        started(openFromMain(R.id.btnVivacom, VivacomSendSMSForm.class).get(), VivacomLoginForm.class);
    }
}
