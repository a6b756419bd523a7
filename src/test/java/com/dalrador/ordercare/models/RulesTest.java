/*
 * Checks the address, account and request-failure rules by parsing small JSON literals through the
 * app's shared Gson instance, or by feeding bodies straight into a response handler, under
 * Robolectric so that Android classes load. The literals use unquoted keys and single-quoted
 * strings, so they depend on that Gson instance reading lenient JSON.
 */
package com.dalrador.ordercare.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalrador.ordercare.Ordercare;
import com.dalrador.ordercare.request.CustomJsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules that the jobs rest on: how an address is written, which accounts may use the app and
 * which support they have, and the error text a failed request leaves for the screens.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Any location field left out of the JSON stays unset, which is how the cases below test
     * absent parts.
     */
    private static String address(String json) {
        return Ordercare.mGson.fromJson(json, Location.class).getFormattedAddress();
    }

    @Test
    public void anAddressJoinsThePartsThatArePresent() {
        // Address parts are joined by a space, city and state by a space, and the three groups by
        // ", ", which gives this result.
        assertEquals("1 Main St Suite 2, Boston MA, 02101",
                address("{address: '1 Main St', address_2: 'Suite 2', city: 'Boston', state: 'MA', zip_code: '02101'}"));
        assertEquals("1 Main St, Boston, 02101", address("{address: '1 Main St', city: 'Boston', zip_code: '02101'}"));
        // An empty address counts as absent, like the missing city, so only "Suite 2" and "MA"
        // remain in their groups.
        assertEquals("Suite 2, MA, 02101", address("{address: '', address_2: 'Suite 2', state: 'MA', zip_code: '02101'}"));
        assertEquals("02101", address("{zip_code: '02101'}"));
        // With no parts at all, the result is an empty string, not null.
        assertEquals("", address("{}"));
    }

    private static Account account(String json) {
        return Ordercare.mGson.fromJson(json, Account.class);
    }

    @Test
    public void onlyAnAccountWithANonAdministratorGroupIsValid() {
        // Only a group slug that is present and not "administrators" is accepted; a group without
        // a slug, or no group, fails.
        assertTrue(account("{group: {slug: 'representatives'}}").isValidAccount());
        assertFalse(account("{group: {slug: 'administrators'}}").isValidAccount());
        assertFalse(account("{group: {name: 'No slug'}}").isValidAccount());
        assertFalse(account("{}").isValidAccount());
    }

    @Test
    public void supportAndClientFollowTheActiveClient() {
        // The active client "a" has an empty phone number and no has_email flag, while client "b"
        // has both.
        Account account = account("{profile: {client: {slug: 'a', contact: {phone_number: ''}},"
                + " clients: [{slug: 'a', contact: {phone_number: ''}}, {slug: 'b', contact: {phone_number: '555', has_email: true}}]}}");
        // An empty phone number counts as no call support, and a missing has_email counts as no
        // email support.
        assertFalse(account.hasClientCallSupport());
        assertFalse(account.hasClientEmailSupport());
        // A slug that matches no client leaves the active client unchanged.
        account.setActiveClientWithSlug("c");
        assertEquals("a", account.getClientSlug());
        account.setActiveClientWithSlug("b");
        assertEquals("555", account.getClientCallSupport());
        assertTrue(account.hasClientEmailSupport());
        // An account with no profile gives an empty slug rather than null.
        assertEquals("", account("{}").getClientSlug());
    }

    /** The text that a failed request hands to the String overload, or "passed on" for parsed JSON. */
    private static String failure(boolean complex, Object body) {
        // This is a one-element array because the anonymous handler can only capture an
        // effectively final local.
        final String[] text = new String[1];
        CustomJsonHttpResponseHandler handler = new CustomJsonHttpResponseHandler(complex) {
            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                text[0] = response;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (complex) {
                    text[0] = "passed on";
                } else {
                    // The base class turns the parsed body into text and passes it to the String
                    // overload above, which records it.
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }
            }
        };
        // A null body is not an instance of JSONArray, so it takes the JSONObject overload.
        if (body instanceof JSONArray) {
            handler.onFailure(400, null, null, (JSONArray) body);
        } else {
            handler.onFailure(400, null, null, (JSONObject) body);
        }
        return text[0];
    }

    @Test
    public void aFailedRequestLeavesTheServersErrorOrADefaultText() throws Exception {
        String fallback = "An error occurred completing the request.";
        assertEquals("Bad token", failure(false, new JSONObject("{\"error\": \"Bad token\"}")));
        // An object without an "error" key falls back to the default text.
        assertEquals(fallback, failure(false, new JSONObject("{\"detail\": \"x\"}")));
        assertEquals(fallback, failure(false, null));
        // An array body is handed on as its compact JSON text.
        assertEquals("[\"a\",\"b\"]", failure(false, new JSONArray("[\"a\", \"b\"]")));
        // A complex handler keeps the parsed object, so no text is produced.
        assertEquals("passed on", failure(true, new JSONObject("{\"errors\": {}}")));
    }
}
