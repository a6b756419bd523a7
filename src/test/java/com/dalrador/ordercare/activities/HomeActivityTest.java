package com.dalrador.ordercare.activities;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.dalrador.ordercare.AppTest;
import com.dalrador.ordercare.R;
import com.dalrador.ordercare.models.Account;

import org.junit.Test;

public class HomeActivityTest extends AppTest {
    @Test
    public void showsTheRowsOfTheAccountsGroup() {
        Account account = signIn("rep");
        HomeActivity home = open(HomeActivity.class, account);
        assertEquals(View.GONE, home.findViewById(R.id.home_refer_patient_row).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_pending_referrals_row_container).getVisibility());
    }
}
