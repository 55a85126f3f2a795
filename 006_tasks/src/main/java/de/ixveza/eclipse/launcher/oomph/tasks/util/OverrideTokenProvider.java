/*
 * Computes the key under which two setup tasks count as overriding each other. The Switch gives
 * compound tasks "compound:" plus their name and every other setup task its own override token. A
 * null from the Switch also falls back to getOverrideToken. OverrideHandler compares these keys to
 * find a task's effective counterpart.
 */
package de.ixveza.eclipse.launcher.oomph.tasks.util;

import org.eclipse.emf.ecore.util.Switch;
import org.eclipse.oomph.setup.CompoundTask;
import org.eclipse.oomph.setup.SetupTask;
import org.eclipse.oomph.setup.util.SetupSwitch;

/**
 * Provides an override-token for a given {@link SetupTask}
 *
 */
public class OverrideTokenProvider
{
  private final Switch<Object> overrideSwitch;

  public OverrideTokenProvider(Switch<Object> overrideSwitch)
  {
    this.overrideSwitch = overrideSwitch;
  }

  public OverrideTokenProvider()
  {
    this(DEFAULT_OVERRIDE_TOKEN_STRATEGY);
  }

  public Object getOverrideToken(SetupTask task)
  {
    Object token = overrideSwitch.doSwitch(task);
    // Covers Switch instances that return null for a task.
    if(token == null)
    {
      token = task.getOverrideToken();
    }
    return token;
  }

  private static final Switch<Object> DEFAULT_OVERRIDE_TOKEN_STRATEGY =
      new SetupSwitch<Object>()
      {
        @Override
        public Object caseCompoundTask(CompoundTask object)
        {
          // Example: a compound task named "java" gets the key "compound:java".
          return "compound:" + object.getName();
        }

        @Override
        public Object caseSetupTask(SetupTask task)
        {
          return task.getOverrideToken();
        }
      };

  public static final OverrideTokenProvider DEFAULT = new OverrideTokenProvider();
}
