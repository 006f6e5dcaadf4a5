/*
 * Hooks for a view that handles back presses, reports its parent folder id and reloads data.
 */
package com.hp.hpflow.interfaces;

public interface ISupportBackStack {

	boolean onBackPressed();

	String getParentFolderSystemid();

	void refreshWithNewData();

}
