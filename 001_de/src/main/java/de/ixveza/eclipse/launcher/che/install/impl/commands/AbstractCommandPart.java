/*
 * Builds command-line arguments from named options kept per command part, behind a fluent,
 * self-typed API that subclasses expose. A part starts either from a given ProcessBuilder or from
 * its parent's; in the second case the parent's options are applied to a clone of the parent's
 * builder at construction, so a chain of parts yields one argument list in parent-to-child order.
 * Options live in an insertion-ordered map keyed by name. The methods option, listOption,
 * repeatedOption, flag and booleanOption create, update or remove entries, and apply emits them in
 * map order. The nested option classes decide how a name and value become one or more arguments.
 */
package de.ixveza.eclipse.launcher.che.install.impl.commands;

import de.ixveza.eclipse.launcher.utils.Commons;
import de.ixveza.eclipse.launcher.utils.ProcessBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractCommandPart<T extends AbstractCommandPart<T>> {

    /**
     * Holds one named argument and its value. A long option with a value becomes a single
     * name=value argument; any other option becomes the name followed by the value as a separate
     * argument.
     */
    public static class Option<T> {

        private final String name;

        /**
         * Taken from a "--" prefix by the constructors that get no explicit setting.
         */
        private final boolean longOption;

        private T value;

        public Option(String name) {
            this(name, (T) null);
        }

        public Option(String name, T value) {
            this(name, name.startsWith("--"), value);
        }

        public Option(String name, boolean longOption) {
            this(name, longOption, null);
        }

        public Option(String name, boolean longOption, T value) {
            this.name = name;
            this.longOption = longOption;
            this.value = value;
        }

        public ProcessBuilder apply(ProcessBuilder cmd) {
            // A null value skips valueString, so only the name is emitted. With a value,
            // Option("--memory", 2048) gives --memory=2048, while Option("-m", 2048) gives -m and
            // then 2048.
            String valueString = value == null ? null : valueString();
            return apply(cmd, valueString);
        }

        protected ProcessBuilder apply(ProcessBuilder cmd, String valueString) {
            // An empty value string falls back to the bare name even for a long option, so no
            // dangling = is produced.
            if (!longOption || Commons.isEmpty(valueString)) {
                cmd.arg(name);
                if (!Commons.isEmpty(valueString)) {
                    cmd.arg(valueString);
                }
            } else {
                String longArg = String.format("%s=%s", name, valueString);
                cmd.arg(longArg);
            }
            return cmd;
        }

        protected String valueString() {
            return value == null ? null : value.toString();
        }

        /**
         * Lets callers that hold only an Object store a value. Subclasses override verifyValue to
         * cast, so a value of the wrong type fails there.
         */
        public Option<T> verifySetValue(Object value) {
            this.value = verifyValue(value);
            return this;
        }

        public Option<T> setValue(T value) {
            this.value = value;
            return this;
        }

        protected T verifyValue(Object value) {
            return (T) value;
        }

        public T getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        public boolean isLongOption() {
            return longOption;
        }

        /**
         * Equality and hash include the current value, which the setters can change.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + (longOption ? 1231 : 1237);
            result = prime * result + ((name == null) ? 0 : name.hashCode());
            result = prime * result + ((value == null) ? 0 : value.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            Option other = (Option) obj;
            if (longOption != other.longOption)
                return false;
            if (name == null) {
                if (other.name != null)
                    return false;
            } else if (!name.equals(other.name))
                return false;
            if (value == null) {
                if (other.value != null)
                    return false;
            } else if (!value.equals(other.value))
                return false;
            return true;
        }

    }

    /**
     * In flag mode, only the bare name is emitted, and only when the value is TRUE. Otherwise it
     * behaves as a plain option, for example --debug=false.
     */
    public static class BooleanOption extends Option<Boolean> {

        private final boolean flag;

        public BooleanOption(String name, boolean flag) {
            super(name);
            this.flag = flag;
        }

        public BooleanOption(String name) {
            // Names without a "--" prefix default to flag mode. BooleanOption("-v") therefore
            // emits -v or nothing, while BooleanOption("--verbose") emits --verbose=true or
            // --verbose=false.
            this(name, !name.startsWith("--"));
        }

        public boolean isFlag() {
            return flag;
        }

        @Override
        protected Boolean verifyValue(Object value) {
            return Boolean.class.cast(value);
        }

        @Override
        public ProcessBuilder apply(ProcessBuilder cmd) {
            if (!isFlag()) {
                return super.apply(cmd);
            } else {
                return Boolean.TRUE.equals(getValue())
                        ? cmd.arg(getName())
                        : cmd;
            }
        }

    }

    /**
     * Base for options whose value is a list of elements.
     */
    public static abstract class ListOption<T> extends Option<List<T>> {

        private final boolean unique;

        public ListOption(String name, boolean longOption, boolean unique) {
            super(name, longOption);
            this.unique = unique;
        }

        public ListOption(String name, boolean unique) {
            super(name);
            this.unique = unique;
        }

        @SuppressWarnings("unchecked")
        public <X> ListOption<? super X> forType(Class<? extends X> t) {
            verifyElementType(t);
            return (ListOption) this;
        }

        protected void verifyElementType(Class<?> t) {
            // nothing per default
        }

        @SuppressWarnings("unchecked")
        public <X> ListOption<? super X> forValue(X value) {
            // Uses the runtime class of the value, so the value must not be null; listOption and
            // repeatedOption check for null before calling this.
            Class<? extends X> type = (Class<? extends X>) value.getClass();
            return forType(type);
        }

        public boolean isUnique() {
            return unique;
        }

        @Override
        protected List<T> verifyValue(Object value) {
            return List.class.cast(value);
        }

        @Override
        public List<T> getValue() {
            // Storing the new list through setValue means later adds change the option's own
            // value.
            List<T> values = super.getValue();
            if (values == null) {
                values = new ArrayList<>();
                setValue(values);
            }
            return values;
        }

        public ListOption<T> add(T value) {
            // Duplicates are detected with the list's contains, that is by equals.
            if (isUnique()) {
                return addUnique(value);
            } else {
                getValue().add(value);
                return this;
            }
        }

        public ListOption<T> addUnique(T value) {
            List<T> values = getValue();
            if (!values.contains(value)) {
                values.add(value);
            }
            return this;
        }

        protected String listValueString(T value) {
            return value == null ? null : value.toString();
        }

    }

    /**
     * Emits the name once per element, for example -e a -e b, or --env=a --env=b for a long name.
     * An empty list emits nothing.
     */
    public static class RepeatedOption<T> extends ListOption<T> {

        public RepeatedOption(String name, boolean longOption, boolean unique) {
            super(name, longOption, unique);
        }

        public RepeatedOption(String name, boolean unique) {
            super(name, unique);
        }

        @Override
        public ProcessBuilder apply(ProcessBuilder cmd) {
            List<T> values = getValue();
            for (T value : values) {
                apply(cmd, listValueString(value));
            }
            return cmd;
        }

    }

    /**
     * Emits all elements as one value: no elements give [], one element gives that element alone,
     * and a, b give [a, b], so a long name yields --x=[a, b].
     */
    public static class ConcatenatedValuesOption<T> extends ListOption<T> {

        public ConcatenatedValuesOption(String name, boolean longOption, boolean unique) {
            super(name, longOption, unique);
        }

        public ConcatenatedValuesOption(String name, boolean unique) {
            super(name, unique);
        }

        @Override
        protected String valueString() {
            List<T> values = getValue();
            if (values.size() == 0) {
                return "[]";
            } else if (values.size() == 1) {
                return listValueString(values.get(0));
            }
            StringBuilder b = new StringBuilder("[");
            for (T element : values) {
                // separator only between elements, not after the opening bracket
                if (b.length() > 1) {
                    b.append(", ");
                }
                String elementStr = listValueString(element);
                b.append(elementStr);
            }
            b.append("]");
            return b.toString();
        }

    }

    /**
     * Starting builder of this part; doApply works on its clone.
     */
    private final ProcessBuilder cmd;

    private final AbstractCommandPart<?> parent;

    /**
     * Created on the first write. LinkedHashMap keeps first-insertion order, and putting an
     * existing name keeps its place, while removing and re-adding a name moves it to the end.
     */
    private Map<String, Option<?>> options;

    public AbstractCommandPart(final ProcessBuilder cmd) {
        this(null, cmd);
    }

    public AbstractCommandPart(AbstractCommandPart<?> parentPart) {
        // The parent's options are applied once, here. Options set on the parent afterwards do not
        // reach this part.
        this(parentPart, parentPart.doApply());
    }

    private AbstractCommandPart(AbstractCommandPart<?> parent, ProcessBuilder cmd) {
        this.parent = parent;
        this.cmd = init(cmd);
    }

    protected AbstractCommandPart<?> parent() {
        return parent;
    }

    /**
     * Called from the constructor, before subclass field initialisers run, so an override must not
     * depend on subclass state.
     */
    protected ProcessBuilder init(ProcessBuilder cmd) {
        return cmd;
    }

    protected final ProcessBuilder doApply() {
        return apply(cmd.clone());
    }

    protected ProcessBuilder apply(ProcessBuilder cmd) {
        if (options != null) {
            for (Option<?> option : options.values()) {
                applyOption(cmd, option);
            }
        }
        return cmd;
    }

    protected void applyOption(ProcessBuilder cmd, Option<?> option) {
        // Hook for subclasses to change how a single option is emitted.
        option.apply(cmd);
    }

    protected Map<String, Option<?>> options() {
        if (options == null) {
            options = new LinkedHashMap<>();
        }
        return options;
    }

    /**
     * Returns null when no option has that name. A stored option of another class makes cast throw
     * ClassCastException, for example when flag is called on a name first set through option.
     */
    protected <O extends Option<?>> O getOption(String name, Class<O> expectedType) {
        if (options == null) {
            return null;
        }
        Option<?> option = options.get(name);
        if (option != null) {
            return expectedType.cast(option);
        }
        return null;
    }

    protected <V> V getOptionValue(String name, Class<V> expectedType) {
        if (options == null) {
            return null;
        }
        Option<?> option = options.get(name);
        if (option != null) {
            return expectedType.cast(option.getValue());
        }
        return null;
    }

    /**
     * A null value removes the option. Otherwise an existing option gets the value through
     * verifySetValue, and a new one becomes a plain Option whose long form follows the "--"
     * prefix.
     */
    protected <X> T option(String name, X value) {
        Option<?> option = getOption(name, Option.class);
        if (value == null) {
            if (option != null) {
                options().remove(name);
            }
            return self();
        } else {
            if (option == null) {
                Option<X> optionGeneric = new Option<>(name, value);
                return option(optionGeneric);
            } else {
                option.verifySetValue(value);
                return self();
            }
        }
    }

    protected T option(Option<?> option) {
        // Replaces any option of the same name while keeping that name's position in the map.
        options().put(option.getName(), option);
        return self();
    }

    protected T listOption(String name, Object value) {
        // Defaults to unique elements.
        return listOption(name, value, true);
    }

    protected <X> T listOption(String name, X value, boolean unique) {
        if (value == null) {
            return self();
        }
        Option<?> current = getOption(name, ListOption.class);
        ListOption<? super X> listOption;
        // The first call fixes both the option class and its unique setting; an existing list
        // option of any kind, including a repeated one, is reused. Example: listOption("--x", "a")
        // followed by listOption("--x", "b") emits --x=[a, b].
        if (current == null) {
            listOption = new ConcatenatedValuesOption<X>(name, unique);
            option(listOption);
        } else {
            listOption = ((ListOption) current).forValue(value);
        }
        listOption.add(value);
        return self();
    }

    protected T repeatedOption(String name, Object value) {
        return repeatedOption(name, value, true);
    }

    protected <X> T repeatedOption(String name, X value, boolean unique) {
        if (value == null) {
            return self();
        }
        // Works as listOption does, but a new entry is a RepeatedOption, so each value becomes its
        // own argument.
        Option<?> current = getOption(name, ListOption.class);
        ListOption<? super X> listOption;
        if (current == null) {
            listOption = new RepeatedOption<X>(name, unique);
            option(listOption);
        } else {
            listOption = ((ListOption) current).forValue(value);
        }
        listOption.add(value);
        return self();
    }

    /**
     * Always creates flag-mode options, whatever the prefix. False removes the option, so the
     * result is either the bare name or nothing.
     */
    protected T flag(String name, boolean value) {
        BooleanOption option = getOption(name, BooleanOption.class);
        if (value) {
            if (option == null) {
                option = new BooleanOption(name, true);
                option(option);
            }
            option.setValue(value);
        } else if (option != null) {
            options().remove(name);
        }
        return self();
    }

    protected T booleanOption(String name, boolean value) {
        BooleanOption option = getOption(name, BooleanOption.class);
        // Names with "--" keep the option even when false, so --name=false is emitted. Short names
        // are removed on false and emit the bare name on true.
        if (value || name.startsWith("--")) {
            if (option == null) {
                option = new BooleanOption(name);
                option(option);
            }
            option.setValue(value);
        } else if (option != null) {
            options().remove(name);
        }
        return self();
    }

    @SuppressWarnings("unchecked")
    protected final T self() {
        return (T) this;
    }

}
