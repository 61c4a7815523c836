// Stand-in for jsefa's CsvField (not served on Maven Central): the fields of a class, in the order
// of pos, take the columns of a CSV line one after another.
package net.sf.jsefa.csv.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface CsvField {
	int pos();
}
