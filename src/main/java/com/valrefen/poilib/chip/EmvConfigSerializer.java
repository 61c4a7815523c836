package com.valrefen.poilib.chip;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import org.simpleframework.xml.convert.Registry;
import org.simpleframework.xml.convert.RegistryStrategy;
import org.simpleframework.xml.core.Persister;

/****************************************************************************
 *  Implements interface to the simple framework serializer for EMV configuration.  The supported
 * serialization interfaces support both contact and contactless EMV configuration files.  The custom
 * converter for TerminalBaseConfig is bound to the serializer in the constructor.
 ****************************************************************************/
public final class EmvConfigSerializer
{
    /**
     * Shared Persister for all callers; the TerminalBaseConfig converter is bound to its registry
     * before the instance is published.
     */
    private final Persister serializer;

    // Instance of the serializer for singleton access
    private static EmvConfigSerializer instance = null;

    // Object for (and used for) synchronization
    private static final Object lock = new Object();

    /**
     * Accesses the singleton instance of this supported serialization/deserialization
     * interface class.
     *
     * @return the singleton serializer instance
     */
    public static EmvConfigSerializer getInstance()
    {
        // Forces synchronization and checks for null instance
        synchronized (lock)
        {
            // Creation and the null check share one lock, so at most one instance is ever built,
            // even with concurrent callers.
            if (instance == null)
            {
                instance = new EmvConfigSerializer();
            }
        }

        // Read outside the lock; it is safe only because the instance is never replaced after
        // creation.
        return instance;
    }

    /**
     * ctor that prepares the simple framework custom serializer classes.
     */
    private EmvConfigSerializer()
    {
        // Prepare serializer with custom converter for EMV configurations.
        final Registry registry = new Registry();
        // The registry strategy makes the Persister use the custom converter whenever it meets a
        // TerminalBaseConfig field.
        final RegistryStrategy registryStrategy = new RegistryStrategy(registry);
        serializer = new Persister(registryStrategy);

        try
        {
            // Binding happens after the Persister is created; this works because the strategy
            // looks converters up in the registry when reading.
            registry.bind(TerminalBaseConfig.class, new TerminalBaseConfig.TerminalAidConfigConverter());
        }
        catch (Exception e)
        {
            // A binding failure leaves getInstance() throwing, since the instance is only assigned
            // when the constructor returns.
            throw new RuntimeException("Cannot bind serialization/deserialization classes to XML converter!", e);
        }
    }

    /**
     * Serialization and/or deserialization interface methods.
     */
    public <T> T deserialize(final Class<T> cls, final File file) throws Exception
    {
        // Every read runs the target type's @Commit method, so validation failures come out of
        // these calls as exceptions.
        return serializer.read(cls, file);
    }

    public <T> T deserialize(final Class<T> cls, final InputStream inputStream) throws Exception
    {
        return serializer.read(cls, inputStream);
    }

    public <T> T deserialize(final Class<T> cls, final String xml) throws Exception
    {
        return serializer.read(cls, xml);
    }

    public String serialize(final Object data) throws Exception
    {
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        serializer.write(data, output);
        // Decodes the bytes with the platform default charset.
        return output.toString();
    }
}
