/*
 * Extends EMF's ComposedSwitch with a fallback search over super types that runs before the
 * default case is used. doSwitch picks the delegate for the class's package, delegatedDoSwitch
 * retries with the super types when a delegate returns null, and doSwitchSuperTypes walks the
 * hierarchy depth-first across packages. The and methods and the on factories register switches in
 * a chainable style, and WithDefault supplies a fixed value as the default case.
 */
package de.ixveza.eclipse.launcher.oomph.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.util.ComposedSwitch;
import org.eclipse.emf.ecore.util.Switch;

/**
 * A composed switch that, when a delegate yields no result, continues with the super types of the class,
 * also those from other packages.
 */
@SuppressWarnings("all")
public class MultiSwitch<T extends Object> extends ComposedSwitch<T> {
  /**
   * Variant whose defaultCase returns a stored value, which is null until withDefault or
   * setDefaultValue sets it. Its and overrides return WithDefault, so withDefault can still follow
   * in a chain.
   */
  public static class WithDefault<T extends Object> extends MultiSwitch<T> {
    private T defaultValue;
    
    public WithDefault() {
    }
    
    public WithDefault(final Collection<? extends Switch<T>> switches) {
      super(switches);
    }
    
    public WithDefault(final Switch<T>... switches) {
      super(switches);
    }
    
    /**
     * Sets the default and returns this, so it can follow on(...) in one expression.
     */
    public MultiSwitch.WithDefault<T> withDefault(final T defaultValue) {
      MultiSwitch.WithDefault<T> _xblockexpression = null;
      {
        this.setDefaultValue(defaultValue);
        _xblockexpression = this;
      }
      return _xblockexpression;
    }
    
    public void setDefaultValue(final T defaultValue) {
      this.defaultValue = defaultValue;
    }
    
    public T getDefaultValue() {
      return this.defaultValue;
    }
    
    @Override
    public MultiSwitch.WithDefault<T> and(final Switch<T> s) {
      MultiSwitch.WithDefault<T> _xblockexpression = null;
      {
        super.and(s);
        _xblockexpression = this;
      }
      return _xblockexpression;
    }
    
    @Override
    public MultiSwitch.WithDefault<T> and(final Switch<T>... s) {
      MultiSwitch.WithDefault<T> _xblockexpression = null;
      {
        super.and(s);
        _xblockexpression = this;
      }
      return _xblockexpression;
    }
    
    @Override
    public MultiSwitch.WithDefault<T> and(final Iterable<? extends Switch<T>> s) {
      MultiSwitch.WithDefault<T> _xblockexpression = null;
      {
        super.and(s);
        _xblockexpression = this;
      }
      return _xblockexpression;
    }
    
    @Override
    public T defaultCase(final EObject eObject) {
      return this.defaultValue;
    }
  }
  
  public MultiSwitch() {
    super();
  }
  
  public MultiSwitch(final Collection<? extends Switch<T>> switches) {
    super(switches);
  }
  
  public MultiSwitch(final Switch<T>... switches) {
    super(Arrays.<Switch<T>>asList(switches));
  }
  
  /**
   * With no switch for the class's package, the super types are tried; with one, that switch's
   * result is used, or the super-type search when it returns null. Either way a null outcome ends
   * in defaultCase, which for WithDefault gives the stored value.
   */
  @Override
  protected T doSwitch(final EClass eClass, final EObject eObject) {
    EPackage _ePackage = eClass.getEPackage();
    final Switch<T> delegate = this.findDelegate(_ePackage);
    boolean _equals = (delegate == null);
    if (_equals) {
      // Example: class C in package P extends B in package Q, and only Q's switch is registered. C
      // has no delegate, the search reaches B, and Q's switch answers for the object.
      final T result = this.doSwitchSuperTypes(eClass, eObject);
      return result == null ? this.defaultCase(eObject) : result;
    } else {
      final T result = this.delegatedDoSwitch(delegate, eClass, eObject);
      boolean _equals_1 = (result == null);
      if (_equals_1) {
        return this.defaultCase(eObject);
      } else {
        return result;
      }
    }
  }
  
  /**
   * Tries the super types in declaration order and returns the first non-null result. A super type
   * from the same package goes straight to its own super types, since this package's switch has
   * already had its chance at it. A super type from another package goes to that package's
   * delegate, or to its own super types when there is none. Gives null when none answers, so that
   * a default does not end the search early; doSwitch then gives defaultCase.
   */
  protected T doSwitchSuperTypes(final EClass eClass, final EObject eObject) {
    T result = null;
    final EPackage ePackage = eClass.getEPackage();
    List<EClass> _eSuperTypes = eClass.getESuperTypes();
    for (final EClass superType : _eSuperTypes) {
      {
        final EPackage superPackage = superType.getEPackage();
        if ((superPackage == ePackage)) {
          result = this.doSwitchSuperTypes(superType, eObject);
        } else {
          final Switch<T> superDelegate = this.findDelegate(superPackage);
          result = superDelegate == null ? this.doSwitchSuperTypes(superType, eObject) : this.delegatedDoSwitch(superDelegate, superType, eObject);
        }
        boolean _notEquals = (result != null);
        if (_notEquals) {
          return result;
        }
      }
    }
    return null;
  }
  
  /**
   * Runs the delegate as ComposedSwitch does and, when it yields null, goes on to the super types
   * of theEClass. Every delegated call, including those made from doSwitchSuperTypes, therefore
   * keeps searching upward.
   */
  @Override
  protected T delegatedDoSwitch(final Switch<T> delegate, final EClass theEClass, final EObject theEObject) {
    T result = super.delegatedDoSwitch(delegate, theEClass, theEObject);
    boolean _equals = (result == null);
    if (_equals) {
      result = this.doSwitchSuperTypes(theEClass, theEObject);
    }
    return result;
  }
  
  /**
   * Registers the switch through ComposedSwitch.addSwitch and returns this for chaining.
   */
  public MultiSwitch<T> and(final Switch<T> s) {
    MultiSwitch<T> _xblockexpression = null;
    {
      this.addSwitch(s);
      _xblockexpression = this;
    }
    return _xblockexpression;
  }
  
  /**
   * Registers the switches in the order given.
   */
  public MultiSwitch<T> and(final Switch<T>... s) {
    MultiSwitch<T> _xblockexpression = null;
    {
      for (final Switch<T> theSwitch : s) {
        this.addSwitch(theSwitch);
      }
      _xblockexpression = this;
    }
    return _xblockexpression;
  }
  
  public MultiSwitch<T> and(final Iterable<? extends Switch<T>> s) {
    MultiSwitch<T> _xblockexpression = null;
    {
      for (final Switch<T> theSwitch : s) {
        this.addSwitch(theSwitch);
      }
      _xblockexpression = this;
    }
    return _xblockexpression;
  }
  
  /**
   * Creates an empty WithDefault and registers s; the default stays null until withDefault is
   * called.
   */
  public static <T extends Object> MultiSwitch.WithDefault<T> on(final Switch<T> s) {
    MultiSwitch.WithDefault<T> _withDefault = new MultiSwitch.WithDefault<T>();
    return _withDefault.and(s);
  }
  
  /**
   * The varargs form hands the switches to the constructor, which registers them as a list.
   */
  public static <T extends Object> MultiSwitch.WithDefault<T> on(final Switch<T>... s) {
    MultiSwitch.WithDefault<T> _withDefault = new MultiSwitch.WithDefault<T>(s);
    return _withDefault;
  }
}
