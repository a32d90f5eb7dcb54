/*
 * Handles the View Referral Info button of the refer-friends dialog by opening the referral page
 * URL through UiUtils.
 */
package com.raldefen.realfire.internal.support;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;
import com.raldefen.realfire.internal.restclient.RealfireUrls;
import com.raldefen.realfire.internal.ui.UiUtils;

import org.eclipse.swt.events.SelectionEvent;

class ReferralInfoListener extends CheckedSelectionAdapter {
  final ReferFriendsDialog referFriendsDialog;

  ReferralInfoListener(ReferFriendsDialog referFriendsDialog) {
    this.referFriendsDialog = referFriendsDialog;
  }

  @Override
  public void rfeWidgetSelected(SelectionEvent e) {
    UiUtils.openUrl(RealfireUrls.instance.referUrl());
  }
}
