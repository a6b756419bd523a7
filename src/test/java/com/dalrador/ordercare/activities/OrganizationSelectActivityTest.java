/*
 * Opens organization selection for an account with two clients and checks the rows, the mark on
 * the current client and the toolbar. It then taps the other client and follows the screens that
 * are launched.
 */
package com.dalrador.ordercare.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrador.ordercare.AppTest;
import com.dalrador.ordercare.Ordercare;
import com.dalrador.ordercare.R;
import com.dalrador.ordercare.models.Account;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class OrganizationSelectActivityTest extends AppTest {
    @Test
    public void listsTheClientsMarksTheCurrentOneAndOpensHomeForTheTappedOne() {
        Account account = signIn("multi");
        // Built with the activity's own newIntent and made visible. The test then waits for the
        // logout item before checking any menu item.
        OrganizationSelectActivity select = Robolectric.buildActivity(OrganizationSelectActivity.class,
                OrganizationSelectActivity.newIntent(RuntimeEnvironment.getApplication(), account)).setup().visible().get();
        LinearLayout rows = select.findViewById(R.id.organization_select_child_container);

        assertEquals(2, rows.getChildCount());
        assertEquals("Valley Hospice", ((TextView) rows.getChildAt(0).findViewById(R.id.organization_select_view_display_name_text)).getText().toString());
        // Only the first client shows the selected icon; in the second row the icon is gone.
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.organization_select_view_selected_icon).getVisibility());
        assertEquals(View.GONE, rows.getChildAt(1).findViewById(R.id.organization_select_view_selected_icon).getVisibility());
        Toolbar toolbar = select.findViewById(R.id.toolbar_organization_select_activity);
        waitFor(() -> toolbar.getMenu().findItem(R.id.action_logout) != null);
        // The home action is hidden on this screen even once the menu is filled.
        assertFalse(toolbar.getMenu().findItem(R.id.action_home).isVisible());

        rows.getChildAt(1).performClick();

        // Tapping a client launches CreateReferralActivity first and HomeActivity second. The home
        // intent carries the account as JSON, now switched to the second client's slug.
        assertEquals(CreateReferralActivity.class.getName(), shadowOf(select).getNextStartedActivity().getComponent().getClassName());
        Intent home = shadowOf(select).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("summit", Ordercare.mGson.fromJson(home.getStringExtra("account"), Account.class).getClientSlug());
    }
}
