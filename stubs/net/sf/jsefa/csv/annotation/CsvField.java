// Stand-in for jsefa's CsvField (not served on Maven Central): the column (counted from 1) of a
// CSV line that the field takes.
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
