/*
 * Merges an override setup task into a setup task, using a merge rule picked from the task's model
 * class. overrideFor asks the Switch for a strategy and falls back to the task's own overrideFor
 * when the Switch yields null. The default Switch gives eclipse.ini, preference and variable tasks
 * a ContextValueOverrideStrategy. That strategy applies the plain override, then looks up an
 * effective value from the context and lets overrideValue write the final value back. Any other
 * setup task gets only the plain override. DEFAULT is a shared handler built on that Switch.
 */
package de.ixveza.eclipse.launcher.oomph.tasks.util;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.util.Switch;
import org.eclipse.oomph.setup.EclipseIniTask;
import org.eclipse.oomph.setup.PreferenceTask;
import org.eclipse.oomph.setup.SetupFactory;
import org.eclipse.oomph.setup.SetupTask;
import org.eclipse.oomph.setup.SetupTaskContext;
import org.eclipse.oomph.setup.VariableTask;
import org.eclipse.oomph.setup.internal.core.SetupTaskPerformer;
import org.eclipse.oomph.setup.impl.PreferenceTaskImpl;
import org.eclipse.oomph.setup.util.SetupSwitch;

/**
 * {@link OverrideHandler} where override strategies can be registered based on the SetupTask class.
 *
 */
public class OverrideHandler
{
  /**
   * Maps a task's class to its strategy; a null result makes overrideFor use the task's own
   * override.
   */
  private final Switch<OverrideStrategy> overrideStrategies;

  public OverrideHandler(Switch<OverrideStrategy> overrideStrategies)
  {
    this.overrideStrategies = overrideStrategies;
  }

  public OverrideHandler()
  {
    this(DEFAULT_OVERRIDE_STRATEGY);
  }

  public void overrideFor(SetupTask setupTask, SetupTask overrideTask, SetupTaskContext context)
  {
    OverrideStrategy overrideStrategy = overrideStrategies.doSwitch(setupTask);
    if (overrideStrategy != null)
    {
      overrideStrategy.overrideFor(setupTask, overrideTask, context);
    }
    else
    {
      setupTask.overrideFor(overrideTask);
    }
  }

  public interface OverrideStrategy
  {
    void overrideFor(SetupTask setupTask, SetupTask overrideTask, SetupTaskContext context);
  }

  /**
   * Default override strategy.
   */
  private static final class DefaultOverrideStrategy implements OverrideStrategy
  {
    /**
     * Holds no state, so this one instance is returned for every plain setup task.
     */
    public static final DefaultOverrideStrategy INSTANCE = new DefaultOverrideStrategy();

    @Override
    public void overrideFor(SetupTask setupTask, SetupTask overrideTask, SetupTaskContext context)
    {
      setupTask.overrideFor(overrideTask);
    }
  }

  /**
   * An override strategy that looks up an effective value among the setup-tasks triggered by the context that share the override-token of the given setup-task.
   *
   * @param <T> the java class of the setup-task.
   * @param <V> the value type the setup-task is about.
   */
  public static abstract class ContextValueOverrideStrategy<T extends SetupTask, V> implements OverrideStrategy
  {

    @Override
    public void overrideFor(SetupTask setupTask, SetupTask overrideTask, SetupTaskContext context)
    {
      // Both tasks must be of the strategy's type T; a mismatch, such as a preference task with a
      // variable override, throws IllegalArgumentException.
      T typedTask = cast(setupTask);
      T typedOverride = cast(overrideTask);
      if (typedTask == null || typedOverride == null)
      {
        throw new IllegalArgumentException();
      }

      T effectiveValueTask = getEffectiveValueTask(typedTask, context);

      overrideFor(typedTask, typedOverride, effectiveValueTask);
    }

    protected T getEffectiveValueTask(T setupTask, SetupTaskContext context)
    {
      T effectiveValueTask = null;
      // Tokens come from OverrideTokenProvider.DEFAULT, so compound tasks are matched by name and
      // all others by their own override token.
      Object setupTaskToken = OverrideTokenProvider.DEFAULT.getOverrideToken(setupTask);
      // The context must be a SetupTaskPerformer; the triggered tasks are read from it.
      EList<SetupTask> triggeredSetupTasks = ((SetupTaskPerformer) context).getTriggeredSetupTasks();

      for (SetupTask triggeredTask : triggeredSetupTasks)
      {
        Object overrideToken = OverrideTokenProvider.DEFAULT.getOverrideToken(triggeredTask);
        // Only triggered tasks with an equal token are candidates; a candidate that is not of type
        // T makes cast return null, and the search moves on.
        if (!setupTaskToken.equals(overrideToken))
        {
          continue;
        }

        effectiveValueTask = cast(triggeredTask);
        if (effectiveValueTask != null)
        {
          // The first candidate of type T wins; if none is found, null is returned.
          break;
        }
      }

      return effectiveValueTask;
    }

    protected void overrideFor(T setupTask, T overrideTask, T effectiveValueTask)
    {
      // The plain override runs first, so originalValue below is read after this merge, not before
      // it.
      setupTask.overrideFor(overrideTask);

      V originalValue = getValue(setupTask);
      V overrideValue = getValue(overrideTask);
      V effectiveValue;
      // With no effective task the override's value wins. Otherwise the task is also merged with
      // the effective task, and that task's value wins. Example: task "a", override "b", triggered
      // task with the same token "c" gives an effective value of "c".
      if (effectiveValueTask == null)
      {
        effectiveValue = getValue(overrideTask);
      }
      else
      {
        setupTask.overrideFor(effectiveValueTask);
        effectiveValue = getValue(effectiveValueTask);
      }

      // Each subclass decides from the three values what the task finally holds.
      overrideValue(setupTask, originalValue, overrideValue, effectiveValue);
    }


    protected abstract T cast(SetupTask task);

    protected abstract void overrideValue(T setupTask, V subClassOriginalValue, V subClassOverrideValue, V subClassEffectiveValue);

    protected abstract V getValue(T task);
  }

  /**
   * The default {@link Switch} to register {@link OverrideStrategy}s on the SetupTask class.
   */
  private static final Switch<OverrideStrategy> DEFAULT_OVERRIDE_STRATEGY =
      new SetupSwitch<OverrideStrategy>()
      {

        @Override
        public OverrideStrategy caseEclipseIniTask(EclipseIniTask object)
        {
          return new ContextValueOverrideStrategy<EclipseIniTask, String>()
          {
            @Override
            protected EclipseIniTask cast(SetupTask task)
            {
              // A null return here makes getEffectiveValueTask skip the task and the public
              // overrideFor throw.
              return task instanceof EclipseIniTask ? (EclipseIniTask)task : null;
            }

            @Override
            protected String getValue(EclipseIniTask task)
            {
              return task.getValue();
            }

            @Override
            protected void overrideValue(EclipseIniTask setupTask, String subClassOriginalValue, String subClassOverrideValue, String subClassEffectiveValue)
            {
              // eclipse.ini tasks simply take the effective value.
              setupTask.setValue(subClassEffectiveValue);
            }
          };
        }

        @Override
        public OverrideStrategy casePreferenceTask(PreferenceTask object)
        {
          return new ContextValueOverrideStrategy<PreferenceTask, String>()
          {
            @Override
            protected PreferenceTask cast(SetupTask task)
            {
              return task instanceof PreferenceTask ? (PreferenceTask)task : null;
            }

            @Override
            protected String getValue(PreferenceTask task)
            {
              return task.getValue();
            }

            @Override
            protected void overrideValue(PreferenceTask setupTask, String subClassOriginalValue, String subClassOverrideValue, String subClassEffectiveValue)
            {
              // If the key has a preference handler, the value left by the plain override is
              // merged with the override value, each time only when isNeeded says so. Without a
              // handler, the effective value is set as is.
              PreferenceTaskImpl.PreferenceHandler preferenceHandler = PreferenceTaskImpl.PreferenceHandler.getHandler(setupTask.getKey());
              if (preferenceHandler != null)
              {
                String finalValue = subClassOriginalValue;
                if (preferenceHandler.isNeeded(finalValue, subClassOverrideValue))
                {
                  finalValue = preferenceHandler.merge();
                }

                // A second merge with the effective value happens only when it differs from the
                // override value. With no effective task the two are equal, so this step is
                // skipped.
                if (subClassOverrideValue != null && !subClassOverrideValue.equals(subClassEffectiveValue))
                {
                  if (preferenceHandler.isNeeded(finalValue, subClassEffectiveValue))
                  {
                    finalValue = preferenceHandler.merge();
                  }
                }
                setupTask.setValue(finalValue);
              }
              else
              {
                setupTask.setValue(subClassEffectiveValue);
              }
            }
          };
        }

        @Override
        public OverrideStrategy caseVariableTask(VariableTask object)
        {
          return new ContextValueOverrideStrategy<VariableTask, String>()
          {
            @Override
            protected VariableTask cast(SetupTask task)
            {
              return task instanceof VariableTask ? (VariableTask)task : null;
            }

            @Override
            protected VariableTask getEffectiveValueTask(VariableTask setupTask, SetupTaskContext context)
            {
              // Variables take their effective value from the context entry with the same name,
              // not from triggered tasks. A non-null entry is wrapped in a new VariableTask that
              // carries only the name and the entry's string form.
              Object value = context.get(setupTask.getName());
              if (value != null)
              {
                VariableTask effectiveValueTask = SetupFactory.eINSTANCE.createVariableTask();
                effectiveValueTask.setName(setupTask.getName());
                effectiveValueTask.setValue(value.toString());
                return effectiveValueTask;
              }
              return null;
            }

            @Override
            protected void overrideFor(VariableTask setupTask, VariableTask overrideTask, VariableTask effectiveValueTask)
            {
              super.overrideFor(setupTask, overrideTask, effectiveValueTask);

              // The default value comes from the effective task if it has one, else from the
              // override task, else it stays as the plain override left it.
              if (effectiveValueTask != null && effectiveValueTask.getDefaultValue() != null)
              {
                setupTask.setDefaultValue(effectiveValueTask.getDefaultValue());
              }
              else if (overrideTask.getDefaultValue() != null)
              {
                setupTask.setDefaultValue(overrideTask.getDefaultValue());
              }
            }

            @Override
            protected String getValue(VariableTask task)
            {
              return task.getValue();
            }

            @Override
            protected void overrideValue(VariableTask setupTask, String subClassOriginalValue, String subClassOverrideValue, String subClassEffectiveValue)
            {
              // Variable tasks take the effective value without merging.
              setupTask.setValue(subClassEffectiveValue);
            }
          };
        }

        @Override
        public OverrideStrategy caseSetupTask(SetupTask task)
        {
          return DefaultOverrideStrategy.INSTANCE;
        }
      };

  /**
   * Shared handler using the default strategy Switch.
   */
  public static final OverrideHandler DEFAULT = new OverrideHandler();
}
