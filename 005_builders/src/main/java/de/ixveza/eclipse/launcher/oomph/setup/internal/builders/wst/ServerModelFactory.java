/*
 * Builds the server setup-task model (tasks, runtimes, servers, modules and their attribute or
 * property maps) through one abstract API with two implementations. newInstance looks up the WST
 * model package and picks Reflective when that package is dynamic, otherwise Static, which calls
 * the generated factory and typed setters directly. Reflective reaches the same features by name
 * through ModelElement, so strings such as "runtimes", "servers", "modules" and "attributes" must
 * match the model's feature names. Callers create a task first, add runtimes to it, add servers
 * that reference a runtime returned by addRuntime, then add modules to a server, always passing
 * back objects made by the same factory. Runtimes, servers and modules all get a sanitized copy of
 * the given id in "id" and the raw id in their own runtimeId, serverId or moduleId feature.
 */
package de.ixveza.eclipse.launcher.oomph.setup.internal.builders.wst;

import de.ixveza.eclipse.launcher.oomph.setup.builders.core.BasicSetupTaskBuilder;
import de.ixveza.eclipse.launcher.oomph.setup.internal.builders.ProfilesModelDescriptors;
import de.ixveza.eclipse.launcher.oomph.setup.internal.builders.core.model.ModelElement;
import de.ixveza.eclipse.launcher.oomph.setup.internal.builders.core.model.ModelPackage;
import de.ixveza.eclipse.launcher.oomph.tasks.wst.JavaServerRuntime;
import de.ixveza.eclipse.launcher.oomph.tasks.wst.JavaServerTask;
import de.ixveza.eclipse.launcher.oomph.tasks.wst.ProfilesWSTFactory;
import de.ixveza.eclipse.launcher.oomph.tasks.wst.ProfilesWSTPackage;
import de.ixveza.eclipse.launcher.oomph.tasks.wst.Server;
import de.ixveza.eclipse.launcher.oomph.tasks.wst.ServerModule;
import de.ixveza.eclipse.launcher.oomph.tasks.wst.ServerRuntime;
import de.ixveza.eclipse.launcher.oomph.tasks.wst.ServerTask;

import java.util.List;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.oomph.setup.SetupTask;

/**
 * ProfilesWST model creation making use of either the static or the reflective model.
 */
public abstract class ServerModelFactory
{
    /**
     * Each call builds a new factory; the choice depends only on whether the registered WST
     * package is dynamic at that moment.
     */
    public static ServerModelFactory newInstance()
    {
        ModelPackage modelPackage = ModelPackage.get(ProfilesModelDescriptors.WST);
        // A dynamic package is handled purely by class and feature names, so the casts to
        // generated interfaces in Static are reached only for a non-dynamic package.
        if (modelPackage.isDynamic())
        {
            return new Reflective(modelPackage);
        }

        return new Static();
    }

    public abstract SetupTask createServerTask();

    public abstract SetupTask createJavaServerTask();

    /**
     * Creates a runtime, appends it to the task's runtimes and returns it; Static casts serverTask
     * to ServerTask, so the task must come from this factory's create methods.
     */
    public abstract EObject addRuntime(SetupTask serverTask, String id, String typeId, String name, boolean optional, String location);

    /**
     * A null javaRuntime gives a plain runtime through the six-argument overload, so isJavaRuntime
     * on the result is false.
     */
    public abstract EObject addRuntime(SetupTask serverTask, String id, String typeId, String name, boolean optional, String location,
            String javaRuntime);

    /**
     * The runtime argument is stored as the server's runtime reference; Static casts it to
     * ServerRuntime, so it should be a value returned by addRuntime.
     */
    public abstract EObject addServer(SetupTask serverTask, String id, String typeId, EObject runtime, String host, String name,
            boolean publish, boolean start);

    public abstract EObject addModule(EObject server, String id, String typeId);

    /**
     * Both implementations overwrite an existing entry with the same id rather than adding a
     * duplicate; Static stores the value object as given, while Reflective stores its
     * String.valueOf text.
     */
    public abstract void addServerAttribute(EObject server, String id, Object value);

    public abstract void addRuntimeAttribute(EObject runtime, String id, Object value);

    public abstract void addModuleProperty(EObject module, String id, Object value);

    /**
     * Matches on the raw id passed to addRuntime, not on the sanitized "id" feature.
     */
    public abstract EObject getRuntime(SetupTask serverTask, String id);

    public abstract List<? extends EObject> getRuntimes(SetupTask serverTask);

    public abstract List<? extends EObject> getServers(SetupTask serverTask);

    /**
     * EClass.isInstance also accepts subclasses of the Java runtime class, and is false for
     * runtimes made without a javaRuntime.
     */
    public boolean isJavaRuntime(EObject runtime)
    {
        return getJavaRuntimeClass().isInstance(runtime);
    }

    protected abstract EClass getJavaRuntimeClass();

    /**
     * Implementation backed by the generated WST factory and interfaces; every EObject or
     * SetupTask argument is cast to the generated type.
     */
    public static class Static extends ServerModelFactory
    {
        @SuppressWarnings("null")
        @Override
        public ServerTask createServerTask()
        {
            return ProfilesWSTFactory.eINSTANCE.createServerTask();
        }

        @SuppressWarnings("null")
        @Override
        public JavaServerTask createJavaServerTask()
        {
            return ProfilesWSTFactory.eINSTANCE.createJavaServerTask();
        }

        @Override
        public ServerRuntime addRuntime(SetupTask serverTask, String id, String typeId, String name, boolean optional, String location)
        {
            ServerRuntime runtime = ProfilesWSTFactory.eINSTANCE.createServerRuntime();
            setRuntimeProperties(runtime, id, typeId, name, optional, location);
            ((ServerTask) serverTask).getRuntimes().add(runtime);
            return runtime;
        }

        private void setRuntimeProperties(ServerRuntime runtime, String id, String typeId, String name, boolean optional, String location)
        {
            // The sanitized form goes into "id", while runtimeId keeps the caller's string
            // unchanged so getRuntime can find it later.
            runtime.setId(BasicSetupTaskBuilder.IdHelper.replaceUnsafeIdChars(id));
            runtime.setRuntimeId(id);
            runtime.setName(name);
            runtime.setType(typeId);
            // The optional flag is recorded in the download feature.
            runtime.setDownload(optional);
            runtime.setLocation(location);
        }

        @Override
        public ServerRuntime addRuntime(SetupTask serverTask, String id, String typeId, String name, boolean optional, String location, String javaRuntime)
        {
            if (javaRuntime == null)
            {
                return addRuntime(serverTask, id, typeId, name, optional, location);
            }

            JavaServerRuntime runtime = ProfilesWSTFactory.eINSTANCE.createJavaServerRuntime();
            // Overload resolution picks the JavaServerRuntime variant, which first fills the
            // common fields through the base overload and then adds javaRuntime.
            setRuntimeProperties(runtime, id, typeId, name, optional, location, javaRuntime);
            ((ServerTask) serverTask).getRuntimes().add(runtime);
            return runtime;
        }

        private void setRuntimeProperties(JavaServerRuntime runtime, String id, String typeId, String name, boolean optional, String location, String javaRuntime)
        {
            setRuntimeProperties(runtime, id, typeId, name, optional, location);
            runtime.setJavaRuntime(javaRuntime);
        }

        @Override
        public Server addServer(SetupTask serverTask, String id, String typeId, EObject runtime, String host, String name, boolean persistent, boolean autoStart)
        {
            Server server = ProfilesWSTFactory.eINSTANCE.createServer();
            server.setId(BasicSetupTaskBuilder.IdHelper.replaceUnsafeIdChars(id));
            server.setServerId(id);
            server.setName(name);
            server.setType(typeId);
            // A runtime that is not a ServerRuntime, for example one from a Reflective factory,
            // fails here with a ClassCastException.
            server.setRuntime((ServerRuntime) runtime);
            server.setHost(host);
            // The persistent and autoStart arguments map to the publish and start features
            // respectively.
            server.setPublish(persistent);
            server.setStart(autoStart);
            ((ServerTask) serverTask).getServers().add(server);
            return server;
        }

        @Override
        public ServerModule addModule(EObject server, String id, String typeId)
        {
            ServerModule module = ProfilesWSTFactory.eINSTANCE.createServerModule();
            module.setId(BasicSetupTaskBuilder.IdHelper.replaceUnsafeIdChars(id));
            module.setModuleId(id);
            module.setType(typeId);
            ((Server) server).getModules().add(module);
            return module;
        }

        @Override
        public void addServerAttribute(EObject server, String id, Object value)
        {
            ((Server) server).getAttributes().put(id, value);
        }

        @Override
        public void addRuntimeAttribute(EObject runtime, String id, Object value)
        {
            ((ServerRuntime) runtime).getAttributes().put(id, value);
        }

        @Override
        public void addModuleProperty(EObject module, String id, Object value)
        {
            ((ServerModule) module).getProperties().put(id, value);
        }

        @Override
        public ServerRuntime getRuntime(SetupTask serverTask, String id)
        {
            return ((ServerTask) serverTask).getRuntime(id);
        }

        @Override
        public EList<ServerRuntime> getRuntimes(SetupTask serverTask)
        {
            // Returns the task's own EMF list rather than a copy, so changes made through it
            // change the task.
            return ((ServerTask) serverTask).getRuntimes();
        }

        @Override
        public EList<Server> getServers(SetupTask serverTask)
        {
            return ((ServerTask) serverTask).getServers();
        }

        @SuppressWarnings("null")
        @Override
        protected EClass getJavaRuntimeClass()
        {
            // The generated literal for the Java runtime class, used by isJavaRuntime.
            return ProfilesWSTPackage.Literals.JAVA_SERVER_RUNTIME;
        }
    }

    /**
     * Implementation that drives a dynamic package by class and feature names; it yields plain
     * EObjects instead of generated types.
     */
    public static class Reflective extends ServerModelFactory
    {
        private final ModelPackage modelPackage;

        /**
         * Private, so instances come only from newInstance with the package it looked up.
         */
        private Reflective(ModelPackage modelPackage)
        {
            this.modelPackage = modelPackage;
        }

        @Override
        public SetupTask createServerTask()
        {
            // The task class is chosen by name, so the name must exist in the package.
            ModelElement<SetupTask> task = modelPackage.createTask("ServerTask");
            return task.element();
        }

        @Override
        public SetupTask createJavaServerTask()
        {
            ModelElement<SetupTask> task = modelPackage.createTask("JavaServerTask");
            return task.element();
        }

        @Override
        public EObject addRuntime(SetupTask serverTask, String id, String typeId, String name, boolean optional, String location)
        {
            ModelElement<EObject> serverTaskElement = new ModelElement<>(serverTask);
            // newChild on "runtimes" gives a child of that feature; the Java variant below instead
            // creates the JavaServerRuntime class by name and adds it to "runtimes" itself,
            // because the concrete class differs.
            ModelElement<?> runtime = serverTaskElement.newChild("runtimes");
            setRuntimeProperties(runtime, id, typeId, name, optional, location);
            return runtime.element();
        }

        @Override
        public EObject addRuntime(SetupTask serverTask, String id, String typeId, String name, boolean optional, String location, String javaRuntime)
        {
            if (javaRuntime == null)
            {
                return addRuntime(serverTask, id, typeId, name, optional, location);
            }

            ModelElement<EObject> serverTaskElement = new ModelElement<>(serverTask);
            ModelElement<?> runtime = modelPackage.create("JavaServerRuntime");
            // The runtime is added to the task before its properties are set, the same order as
            // the plain variant.
            serverTaskElement.many("runtimes").add(runtime);
            setRuntimeProperties(runtime, id, typeId, name, optional, location, javaRuntime);
            return runtime.element();
        }

        private void setRuntimeProperties(ModelElement<?> runtime, String id, String typeId, String name, boolean optional, String location)
        {
            // Same id convention as Static: sanitized value in "id", raw value in "runtimeId".
            runtime.set("id", BasicSetupTaskBuilder.IdHelper.replaceUnsafeIdChars(id));
            runtime.set("runtimeId", id);
            runtime.set("name", name);
            runtime.set("type", typeId);
            // The optional flag is stored in "download", matching Static.
            runtime.set("download", optional);
            runtime.set("location", location);
        }

        private void setRuntimeProperties(ModelElement<?> runtime, String id, String typeId, String name, boolean optional, String location, String javaRuntime)
        {
            setRuntimeProperties(runtime, id, typeId, name, optional, location);
            runtime.set("javaRuntime", javaRuntime);
        }

        @Override
        public EObject addServer(SetupTask serverTask, String id, String typeId, EObject runtime, String host, String name, boolean persistent, boolean autoStart)
        {
            ModelElement<EObject> serverTaskElement = new ModelElement<>(serverTask);
            ModelElement<?> server = serverTaskElement.newChild("servers");
            server.set("id", BasicSetupTaskBuilder.IdHelper.replaceUnsafeIdChars(id));
            server.set("serverId", id);
            server.set("name", name);
            server.set("type", typeId);
            // The runtime object is stored as a reference, so it should belong to the same task's
            // model.
            server.set("runtime", runtime);
            server.set("host", host);
            server.set("publish", persistent);
            server.set("start", autoStart);
            return server.element();
        }

        @Override
        public EObject addModule(EObject server, String id, String typeId)
        {
            ModelElement<EObject> serverModel = new ModelElement<>(server);
            ModelElement<?> module = serverModel.newChild("modules");
            module.set("id", BasicSetupTaskBuilder.IdHelper.replaceUnsafeIdChars(id));
            module.set("moduleId", id);
            module.set("type", typeId);
            return module.element();
        }

        @Override
        public void addServerAttribute(EObject server, String id, Object value)
        {
            ModelElement<EObject> serverModel = new ModelElement<>(server);
            addMapEntry(serverModel, "attributes", id, value);
        }

        /**
         * Treats a many-valued feature of key/value entries as a map: the first entry whose key
         * equals id has its value replaced, otherwise a new entry is appended. For example, with
         * attributes {port: "80"}, calling with id "port" and value 8080 changes that entry to
         * "8080" and adds none. id must be non-null because id.equals is called on it.
         */
        private void addMapEntry(ModelElement<?> element, String feature, String id, Object value)
        {
            EList<EObject> mapEntries = element.refMany(feature);
            for (EObject mapEntry : mapEntries)
            {
                ModelElement<?> entry = new ModelElement<>(mapEntry);
                Object key = entry.get("key");
                if (id.equals(key))
                {
                    // Values are stored as text via String.valueOf, so Boolean.TRUE becomes
                    // "true".
                    entry.set("value", String.valueOf(value));
                    return;
                }
            }

            // Reached only when no existing entry has this key.
            ModelElement<?> entry = element.newChild(feature);
            entry.set("key", id);
            entry.set("value", String.valueOf(value));
        }

        @Override
        public void addRuntimeAttribute(EObject runtime, String id, Object value)
        {
            ModelElement<EObject> runtimeModel = new ModelElement<>(runtime);
            addMapEntry(runtimeModel, "attributes", id, value);
        }

        @Override
        public void addModuleProperty(EObject module, String id, Object value)
        {
            ModelElement<EObject> moduleModel = new ModelElement<>(module);
            addMapEntry(moduleModel, "properties", id, value);
        }

        @Override
        public EObject getRuntime(SetupTask serverTask, String id)
        {
            // Linear scan in list order; the first runtime whose runtimeId equals id is returned,
            // and null when none matches or the list is empty.
            List<? extends EObject> runtimes = getRuntimes(serverTask);
            for (EObject runtime : runtimes)
            {
                ModelElement<EObject> runtimeModel = new ModelElement<>(runtime);
                Object key = runtimeModel.get("runtimeId");
                if (key != null && id.equals(key))
                {
                    return runtime;
                }
            }

            return null;
        }

        @Override
        public List<? extends EObject> getRuntimes(SetupTask serverTask)
        {
            ModelElement<EObject> serverTaskElement = new ModelElement<>(serverTask);
            // Reads the task's "runtimes" feature through ModelElement instead of a generated
            // getter.
            return serverTaskElement.refMany("runtimes");
        }

        @Override
        public List<? extends EObject> getServers(SetupTask serverTask)
        {
            ModelElement<EObject> serverTaskElement = new ModelElement<>(serverTask);
            return serverTaskElement.refMany("servers");
        }

        @Override
        protected EClass getJavaRuntimeClass()
        {
            // Looked up by name on each call, so isJavaRuntime depends on the package defining
            // that class.
            return modelPackage.eClass("JavaServerRuntime");
        }
    }
}
