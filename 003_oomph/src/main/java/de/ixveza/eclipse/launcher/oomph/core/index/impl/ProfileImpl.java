/*
 * EMF model object for a profile: an Oomph scope that owns a list of projects, refers to a product
 * and to a list of streams, holds one contained product and refers to a profile description. The
 * typed getters and setters send EMF notifications. The reflective eGet, eSet, eUnset, eIsSet and
 * inverse methods map a feature ID onto those same accessors. Every feature ID passes through
 * EOFFSET_CORRECTION: incoming IDs have it subtracted before they are matched against the
 * ProfilesIndexPackage constants, and IDs placed in notifications and lists have it added. Single
 * references resolve proxies on the resolving getter, while the basicGet forms return the stored
 * field.
 */
package de.ixveza.eclipse.launcher.oomph.core.index.impl;

import de.ixveza.eclipse.launcher.oomph.core.index.Profile;
import de.ixveza.eclipse.launcher.oomph.core.index.ProfileDescription;
import de.ixveza.eclipse.launcher.oomph.core.index.ProfilesIndexPackage;

import java.util.Collection;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentWithInverseEList;
import org.eclipse.emf.ecore.util.EObjectResolvingEList;
import org.eclipse.emf.ecore.util.InternalEList;
import org.eclipse.oomph.setup.Product;
import org.eclipse.oomph.setup.Project;
import org.eclipse.oomph.setup.ProjectCatalog;
import org.eclipse.oomph.setup.ProjectContainer;
import org.eclipse.oomph.setup.ScopeType;
import org.eclipse.oomph.setup.SetupPackage;
import org.eclipse.oomph.setup.Stream;
import org.eclipse.oomph.setup.impl.ScopeImpl;

public class ProfileImpl extends ScopeImpl implements Profile {
    /**
     * Created on the first getProjects call; eIsSet treats a null list and an empty list alike as
     * unset.
     */
    protected EList<Project> projects;
    /**
     * Non-containment reference that may hold an unresolved proxy until getProduct runs.
     */
    protected Product product;
    /**
     * Created on the first getStreams call; null and empty both count as unset.
     */
    protected EList<Stream> streams;
    /**
     * Containment reference whose container link on the product is kept in step by
     * setContainedProduct.
     */
    protected Product containedProduct;
    /**
     * Non-containment reference; it may hold a proxy until getProfileDescription resolves it.
     */
    protected ProfileDescription profileDescription;
    // Shift between the actual feature ID of the inherited projects feature and the ID 6 used in the switches below
    private static final int EOFFSET_CORRECTION = ProfilesIndexPackage.Literals.PROFILE.getFeatureID(SetupPackage.Literals.PROJECT_CONTAINER__PROJECTS) - ProfilesIndexPackage.PROFILE__PROJECTS;

    /**
     * Protected; instances come from ProfilesIndexFactoryImpl.createProfile.
     */
    protected ProfileImpl() {
    }

    protected EClass eStaticClass() {
        return ProfilesIndexPackage.Literals.PROFILE;
    }

    public ProfileDescription getProfileDescription() {
        // A proxy is resolved on read and the result is stored, so later reads skip resolution; a
        // null field returns null.
        if (this.profileDescription != null && this.profileDescription.eIsProxy()) {
            InternalEObject oldProfileDescription = (InternalEObject) this.profileDescription;
            this.profileDescription = (ProfileDescription) eResolveProxy(oldProfileDescription);
            if (this.profileDescription != oldProfileDescription && eNotificationRequired()) {
                // Sent only when proxy resolution produced a different object.
                eNotify(new ENotificationImpl(this, Notification.RESOLVE, ProfilesIndexPackage.PROFILE__PROFILE_DESCRIPTION + EOFFSET_CORRECTION, oldProfileDescription, this.profileDescription));
            }
        }
        return this.profileDescription;
    }

    /**
     * Returns the field as stored, possibly still a proxy; eGet uses this when resolve is false.
     */
    public ProfileDescription basicGetProfileDescription() {
        return this.profileDescription;
    }

    @Override // de.ixveza.eclipse.launcher.oomph.core.index.Profile
    public void setProfileDescription(ProfileDescription newProfileDescription) {
        ProfileDescription oldProfileDescription = this.profileDescription;
        this.profileDescription = newProfileDescription;
        if (eNotificationRequired()) {
            // Sent even when old and new values are the same object.
            eNotify(new ENotificationImpl(this, Notification.SET, ProfilesIndexPackage.PROFILE__PROFILE_DESCRIPTION + EOFFSET_CORRECTION, oldProfileDescription, this.profileDescription));
        }
    }

    public ProjectCatalog getProjectCatalog() {
        // Always throws, so a profile cannot report a catalog through this accessor.
        throw new UnsupportedOperationException();
    }

    public ProjectContainer getProjectContainer() {
        // Always throws, so callers cannot reach a container through this accessor.
        throw new UnsupportedOperationException();
    }

    public ScopeType getType() {
        // Code that branches on ScopeType treats every profile as a project scope.
        return ScopeType.PROJECT;
    }

    public EList<Project> getProjects() {
        if (this.projects == null) {
            // The list owns its projects and keeps their container side in step; 8 is the feature
            // ID of the inverse reference on Project, while the owner-side ID carries the offset
            // like every other ID here.
            this.projects = new EObjectContainmentWithInverseEList.Resolving(Project.class, this, ProfilesIndexPackage.PROFILE__PROJECTS + EOFFSET_CORRECTION, 8);
        }
        return this.projects;
    }

    @Override // de.ixveza.eclipse.launcher.oomph.core.index.Profile
    public Product getProduct() {
        // Same lazy proxy resolution as getProfileDescription: the resolved object replaces the
        // proxy in the field.
        if (this.product != null && this.product.eIsProxy()) {
            InternalEObject oldProduct = (InternalEObject) this.product;
            this.product = (Product) eResolveProxy(oldProduct);
            // A RESOLVE notification goes out only when resolution returned a different object and
            // someone is listening.
            if (this.product != oldProduct && eNotificationRequired()) {
                eNotify(new ENotificationImpl(this, Notification.RESOLVE, ProfilesIndexPackage.PROFILE__PRODUCT + EOFFSET_CORRECTION, oldProduct, this.product));
            }
        }
        return this.product;
    }

    public Product basicGetProduct() {
        return this.product;
    }

    @Override // de.ixveza.eclipse.launcher.oomph.core.index.Profile
    public void setProduct(Product newProduct) {
        // Plain reference with no inverse bookkeeping; listeners get a SET even when the value is
        // unchanged.
        Product oldProduct = this.product;
        this.product = newProduct;
        if (eNotificationRequired()) {
            eNotify(new ENotificationImpl(this, Notification.SET, ProfilesIndexPackage.PROFILE__PRODUCT + EOFFSET_CORRECTION, oldProduct, this.product));
        }
    }

    @Override // de.ixveza.eclipse.launcher.oomph.core.index.Profile
    public EList<Stream> getStreams() {
        if (this.streams == null) {
            // Non-containment list: adding a stream leaves its container untouched, and reads
            // through the list resolve proxies.
            this.streams = new EObjectResolvingEList(Stream.class, this, ProfilesIndexPackage.PROFILE__STREAMS + EOFFSET_CORRECTION);
        }
        return this.streams;
    }

    @Override // de.ixveza.eclipse.launcher.oomph.core.index.Profile
    public Product getContainedProduct() {
        // No proxy resolution here, unlike the non-containment getters.
        return this.containedProduct;
    }

    /**
     * Sets only the field and does not touch the product's container side. The returned chain must
     * be dispatched by the caller; with notifications off, msgs comes back as passed in, possibly
     * null.
     */
    public NotificationChain basicSetContainedProduct(Product newContainedProduct, NotificationChain msgs) {
        Product oldContainedProduct = this.containedProduct;
        this.containedProduct = newContainedProduct;
        if (eNotificationRequired()) {
            ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, ProfilesIndexPackage.PROFILE__CONTAINED_PRODUCT + EOFFSET_CORRECTION, oldContainedProduct, newContainedProduct);
            // Starts a chain with this notification when none was passed in, otherwise appends it,
            // so one dispatch sends everything.
            if (msgs == null) {
                msgs = notification;
            } else {
                msgs.add(notification);
            }
        }
        return msgs;
    }

    @Override // de.ixveza.eclipse.launcher.oomph.core.index.Profile
    public void setContainedProduct(Product newContainedProduct) {
        // Order matters: detach the old product from this container, attach the new one, then set
        // the field, collecting every notification into one chain that is dispatched only at the
        // end.
        if (newContainedProduct != this.containedProduct) {
            NotificationChain msgs = null;
            if (this.containedProduct != null) {
                // EOPPOSITE_FEATURE_BASE minus the feature ID is EMF's encoding of a container
                // feature with no opposite. For example, with an offset of 0 it is -10 for feature 9.
                msgs = ((InternalEObject) this.containedProduct).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - ProfilesIndexPackage.PROFILE__CONTAINED_PRODUCT - EOFFSET_CORRECTION, null, msgs);
            }
            if (newContainedProduct != null) {
                msgs = ((InternalEObject) newContainedProduct).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - ProfilesIndexPackage.PROFILE__CONTAINED_PRODUCT - EOFFSET_CORRECTION, null, msgs);
            }
            // The field changes only after both inverse calls have run, so listeners see a
            // consistent state when the chain is dispatched.
            NotificationChain msgs2 = basicSetContainedProduct(newContainedProduct, msgs);
            if (msgs2 != null) {
                msgs2.dispatch();
            }
        } else if (eNotificationRequired()) {
            eNotify(new ENotificationImpl(this, Notification.SET, ProfilesIndexPackage.PROFILE__CONTAINED_PRODUCT + EOFFSET_CORRECTION, newContainedProduct, newContainedProduct));
        }
    }

    public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
        // Subtracting the offset turns the incoming ID into the ProfilesIndexPackage constant;
        // unmatched IDs go to ScopeImpl unchanged.
        switch (featureID - EOFFSET_CORRECTION) {
            case ProfilesIndexPackage.PROFILE__PROJECTS:
                // basicAdd inserts without calling back into the project, because the project side
                // started this inverse update.
                return ((InternalEList) getProjects()).basicAdd(otherEnd, msgs);
            default:
                return super.eInverseAdd(otherEnd, featureID, msgs);
        }
    }

    public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
        switch (featureID - EOFFSET_CORRECTION) {
            case ProfilesIndexPackage.PROFILE__PROJECTS:
                return ((InternalEList) getProjects()).basicRemove(otherEnd, msgs);
            case ProfilesIndexPackage.PROFILE__CONTAINED_PRODUCT:
                // Runs when the contained product detaches from this profile; it clears the field
                // without a further inverse call into the product.
                return basicSetContainedProduct(null, msgs);
            default:
                return super.eInverseRemove(otherEnd, featureID, msgs);
        }
    }

    public Object eGet(int featureID, boolean resolve, boolean coreType) {
        switch (featureID - EOFFSET_CORRECTION) {
            case ProfilesIndexPackage.PROFILE__PROJECTS:
                return getProjects();
            case ProfilesIndexPackage.PROFILE__PRODUCT:
                // The resolve flag chooses between the proxy-resolving getter and the raw field.
                if (resolve) {
                    return getProduct();
                }
                return basicGetProduct();
            case ProfilesIndexPackage.PROFILE__STREAMS:
                return getStreams();
            case ProfilesIndexPackage.PROFILE__CONTAINED_PRODUCT:
                return getContainedProduct();
            case ProfilesIndexPackage.PROFILE__PROFILE_DESCRIPTION:
                if (resolve) {
                    return getProfileDescription();
                }
                return basicGetProfileDescription();
            default:
                return super.eGet(featureID, resolve, coreType);
        }
    }

    public void eSet(int featureID, Object newValue) {
        switch (featureID - EOFFSET_CORRECTION) {
            case ProfilesIndexPackage.PROFILE__PROJECTS:
                // Replaces the whole list: clear it first, then add everything from newValue,
                // which must be a Collection of Project objects.
                getProjects().clear();
                getProjects().addAll((Collection) newValue);
                return;
            case ProfilesIndexPackage.PROFILE__PRODUCT:
                setProduct((Product) newValue);
                return;
            case ProfilesIndexPackage.PROFILE__STREAMS:
                // Same replace-by-clear-and-addAll as for projects; newValue must be a Collection
                // of Stream objects.
                getStreams().clear();
                getStreams().addAll((Collection) newValue);
                return;
            case ProfilesIndexPackage.PROFILE__CONTAINED_PRODUCT:
                // Goes through setContainedProduct so that the container bookkeeping and the
                // chained notifications run.
                setContainedProduct((Product) newValue);
                return;
            case ProfilesIndexPackage.PROFILE__PROFILE_DESCRIPTION:
                setProfileDescription((ProfileDescription) newValue);
                return;
            default:
                super.eSet(featureID, newValue);
                return;
        }
    }

    public void eUnset(int featureID) {
        switch (featureID - EOFFSET_CORRECTION) {
            case ProfilesIndexPackage.PROFILE__PROJECTS:
                // Unsetting a list empties it; references become null through their setters, so
                // notifications still go out.
                getProjects().clear();
                return;
            case ProfilesIndexPackage.PROFILE__PRODUCT:
                setProduct(null);
                return;
            case ProfilesIndexPackage.PROFILE__STREAMS:
                getStreams().clear();
                return;
            case ProfilesIndexPackage.PROFILE__CONTAINED_PRODUCT:
                setContainedProduct(null);
                return;
            case ProfilesIndexPackage.PROFILE__PROFILE_DESCRIPTION:
                setProfileDescription(null);
                return;
            default:
                super.eUnset(featureID);
                return;
        }
    }

    public boolean eIsSet(int featureID) {
        switch (featureID - EOFFSET_CORRECTION) {
            case ProfilesIndexPackage.PROFILE__PROJECTS:
                // Reads the field directly, so that asking does not create an empty list.
                return (this.projects == null || this.projects.isEmpty()) ? false : true;
            case ProfilesIndexPackage.PROFILE__PRODUCT:
                return this.product != null;
            case ProfilesIndexPackage.PROFILE__STREAMS:
                return (this.streams == null || this.streams.isEmpty()) ? false : true;
            case ProfilesIndexPackage.PROFILE__CONTAINED_PRODUCT:
                return this.containedProduct != null;
            case ProfilesIndexPackage.PROFILE__PROFILE_DESCRIPTION:
                return this.profileDescription != null;
            default:
                return super.eIsSet(featureID);
        }
    }

    public int eDerivedStructuralFeatureID(int baseFeatureID, Class<?> baseClass) {
        // Maps the feature IDs of the Profile interface to this class's IDs. PROFILE__PROJECTS and
        // any other unmatched ID give -1, and other base classes are handled by ScopeImpl.
        if (baseClass == Profile.class) {
            switch (baseFeatureID - EOFFSET_CORRECTION) {
                case ProfilesIndexPackage.PROFILE__PRODUCT:
                    return ProfilesIndexPackage.PROFILE__PRODUCT + EOFFSET_CORRECTION;
                case ProfilesIndexPackage.PROFILE__STREAMS:
                    return ProfilesIndexPackage.PROFILE__STREAMS + EOFFSET_CORRECTION;
                case ProfilesIndexPackage.PROFILE__CONTAINED_PRODUCT:
                    return ProfilesIndexPackage.PROFILE__CONTAINED_PRODUCT + EOFFSET_CORRECTION;
                case ProfilesIndexPackage.PROFILE__PROFILE_DESCRIPTION:
                    return ProfilesIndexPackage.PROFILE__PROFILE_DESCRIPTION + EOFFSET_CORRECTION;
                default:
                    return -1;
            }
        }
        return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
    }
}
