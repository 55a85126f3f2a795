// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.p2.internal.core;

import org.eclipse.emf.common.util.ResourceLocator;
import org.eclipse.oomph.util.OomphPlugin;

public final class P2CorePlugin extends OomphPlugin {
	public static final P2CorePlugin INSTANCE = new P2CorePlugin();

	private P2CorePlugin() {
		super(new ResourceLocator[0]);
	}

	@Override
	public ResourceLocator getPluginResourceLocator() {
		return null;
	}
}
