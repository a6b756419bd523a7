/*
 * Callback through which a chosen client organization is handed to its listener.
 */
package com.dalrador.ordercare.listeners;

import com.dalrador.ordercare.models.Account;

public interface OrganizationSelectedListener {
    public void onOrganizationSelected(Account.Profile.Client organization);
}
