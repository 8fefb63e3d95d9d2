/*
 * Single no-argument callback fired when some action happens, returning nothing.
 */
package com.galsavan.superrecord.callback;

public interface ActionListener {
   void onAction();
}
