// Stand-in for jsefa's CsvDataType (not served on Maven Central): marks a class read from CSV.
package net.sf.jsefa.csv.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CsvDataType {
}
