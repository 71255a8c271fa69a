/*
 * Callback for an upgrade run: it filters file names, receives start, completion and error events,
 * and reports cancellation.
 */
package com.zenmetor.ubiquitous.appliance;

import java.util.List;

public interface InstallCallback {
	public boolean accepts(String filename);

	public boolean acceptsAll(List<String> filenames);

	public void onStart();

	public void onComplete();

	public void onError(final Exception error);

	public boolean isCancelled();
}
