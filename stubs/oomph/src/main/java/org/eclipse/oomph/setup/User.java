// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.setup;

public interface User extends Scope {
}
