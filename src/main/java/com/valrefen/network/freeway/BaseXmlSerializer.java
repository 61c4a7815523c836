package com.valrefen.network.freeway;

import com.valrefen.network.freeway.models.AuthServiceTransType;
import com.valrefen.network.freeway.models.AuthType;
import com.valrefen.network.freeway.models.CardType;
import com.valrefen.network.freeway.models.CreditServiceTransType;
import com.valrefen.network.freeway.models.CvvCodeIndicatorType;
import com.valrefen.network.freeway.models.DeviceTransactionProperties;
import com.valrefen.network.freeway.models.EciCommerceIndicator;
import com.valrefen.network.freeway.models.EodLevel;
import com.valrefen.network.freeway.models.GoodsIndicatorType;
import com.valrefen.network.freeway.models.IndustryDataType;
import com.valrefen.network.freeway.models.PosEncryptionMode;
import com.valrefen.network.freeway.models.PosEntryModeType;
import com.valrefen.network.freeway.models.PosMsrType;
import com.valrefen.network.freeway.models.PromoServiceAction;
import com.valrefen.network.freeway.models.VoidServiceReason;
import com.valrefen.network.freeway.models.YesNoParam;

import java.io.Reader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Pattern;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.convert.Registry;
import org.simpleframework.xml.convert.RegistryStrategy;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.Format;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

/**
 * WARNING: !!!!!!!!!!!!!!!!!
 * The {@link BaseXmlSerializer} removes empty tags from the serialized output, so changes to how empty
 * elements are written will alter the XML creation process!
 *
 */
public abstract class BaseXmlSerializer {
    /**
     * Shared by serialize and deserialize; the converters bound in the constructor apply to both.
     */
    private final Persister mSerializer;

    /**
     *
     * @param xmlSerializerFactory extensions to apply against the base XML serializer.
     */
    public BaseXmlSerializer(Format xmlSerializerFactory) {
        // raw (unmasked) secret and masked string converters by default
        this(xmlSerializerFactory, false);
    }

    /**
     *
     * @param xmlSerializerFactory customized XML format to use for serialization/deserialization.
     * @param maskSecrets true to bind the masking converters for secret and masked strings, false for the raw ones
     */
    public BaseXmlSerializer(Format xmlSerializerFactory, boolean maskSecrets) {

        // create our XML format serializer
        Registry bindings = new Registry();
        // The strategy keeps a reference to bindings, so converters bound after the Persister is
        // built still take effect.
        RegistryStrategy strategy = new RegistryStrategy(bindings);
        mSerializer = new Persister(strategy, xmlSerializerFactory);

        // bind our custom enumerations
        try {
            bindings.bind(PosEntryModeType.class, PosEntryModeType.PosEntryModeTypeConverter.class);
            bindings.bind(YesNoParam.class, YesNoParam.YesNoParamConverter.class);
            bindings.bind(PosEncryptionMode.class, PosEncryptionMode.PosEncryptionModeConverter.class);
            bindings.bind(PosMsrType.class, PosMsrType.PosMsrTypeConverter.class);
            bindings.bind(AuthServiceTransType.class, AuthServiceTransType.AuthServiceTransTypeConverter.class);
            bindings.bind(AuthType.class, AuthType.AuthTypeConverter.class);
            bindings.bind(EciCommerceIndicator.class, EciCommerceIndicator.EciCommerceIndicatorConverter.class);
            bindings.bind(IndustryDataType.class, IndustryDataType.IndustryDataTypeConverter.class);
            bindings.bind(CardType.class, CardType.CardTypeConverter.class);
            bindings.bind(CvvCodeIndicatorType.class, CvvCodeIndicatorType.CvvCodeIndicatorTypeConverter.class);
            bindings.bind(GoodsIndicatorType.class, GoodsIndicatorType.GoodsIndicatorTypeConverter.class);
            bindings.bind(VoidServiceReason.class, VoidServiceReason.VoidServiceReasonConverter.class);
            bindings.bind(CreditServiceTransType.class, CreditServiceTransType.CreditServiceTransTypeConverter.class);
            // The maskSecrets flag picks the converter for both SecretString and MaskedString
            // together, so one serializer either masks both or writes both raw.
            bindings.bind(SecretString.class, maskSecrets ? SecretString.SecretStringConverter.class : SecretString.RawSecretStringConverter.class);
            bindings.bind(MaskedString.class, maskSecrets ? MaskedString.MaskedStringConverter.class : MaskedString.RawMaskedStringConverter.class);
            bindings.bind(PromoServiceAction.class, PromoServiceAction.PromoServiceActionConverter.class);
            bindings.bind(URL.class, UrlConverter.class);
            bindings.bind(DeviceTransactionProperties.class, DeviceTransactionProperties.DeviceTransactionPropertiesConverter.class);
            bindings.bind(EodLevel.class, EodLevel.EodLevelTypeConverter.class);
        } catch (Exception e) {
            // Any failed bind makes the serializer unusable, so construction fails rather than
            // producing one with some types unmapped.
            throw new RuntimeException("Cannot bind serialization/deserialization classes to XML converter!", e);
        }
    }

    /**
     * Convenience method to serialize XML objects
     *
     * @param xmlPojo xml pojo
     * @return a stripped XML representation of the input object
     * @throws Exception
     */
    public String serialize(Object xmlPojo) throws Exception {
        StringWriter writer = new StringWriter();
        mSerializer.write(xmlPojo, writer);
        // Empty tags are stripped after writing, so an element with an empty value never reaches
        // the output.
        return removeEmptyTags(writer.toString());
    }

    /**
     * Convenience method to deserialize XML streams into objects
     *
     * @param model type to translate the input stream to
     * @param xmlStream xml stream input
     * @return the deserialized object
     * @throws Exception
     */
    public <T> T deserialize(Class model, Reader xmlStream) throws Exception {
        // Unchecked cast: a T that does not match model fails at the caller's assignment, not
        // here.
        return (T) mSerializer.read(model, xmlStream);
    }

    public <T> T deserialize(Class model, String xmlString) throws Exception {
        return (T) mSerializer.read(model, xmlString);
    }

    private static class UrlConverter implements Converter<URL> {
        @Override
        public URL read(InputNode node) throws Exception {
            try {
                // A malformed URL reads as null instead of failing the whole document.
                return new URL(node.getValue());
            } catch (MalformedURLException urlErr) {
                return null;
            }
        }

        @Override
        public void write(OutputNode node, URL url) throws Exception {
            node.setValue(url.toString());
        }
    }

    /**
     * Removes any empty tags from the XML sent to the service, together with the whitespace preceding them.
     *
     * @param xml
     */
    private static String removeEmptyTags(String xml) {
        // check for any poorly formed tags in the xml
        final String noContentTagPattern = "\\s*<\\w+/>"; // matches tag like <test/>
        // Patterns run in array order, each on the previous output. Removal is a single pass, so a
        // parent left empty after its children are removed stays in the result.
        final String missingContentAndClosingTagPattern = "\\s*<\\w+></\\w+>"; // matches tag like <test></test>
        // Also covers whitespace or newlines between the open and close tags, for example "<a>\n
        // </a>".
        final String missingContentTagPattern = "\\s*<\\w+>\n*\\s*</\\w+>"; // matches tag like <test> </test> (may include new line characters and spaces before/after)

        final Pattern[] cleanerPatterns = new Pattern[] {
                Pattern.compile(noContentTagPattern),
                Pattern.compile(missingContentAndClosingTagPattern),
                Pattern.compile(missingContentTagPattern)};

        String cleanedXmlString = xml;

        // remove bad formatting
        for (Pattern pattern : cleanerPatterns) {
            // Matches include the whitespace before the tag, so the line break and indent of a
            // removed element go with it.
            cleanedXmlString = pattern.matcher(cleanedXmlString).replaceAll("");
        }

        return cleanedXmlString;
    }
}
