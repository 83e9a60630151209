package net.dravitix.marklogic.bin;

import java.util.List;

import javax.xml.xquery.XQException;
import javax.xml.xquery.XQSequence;

final public class ValueFactory2 {

    final public static SequenceValue fromItems(final ItemSequence items) {
        return SequenceValue.fromItems(items);
    }

    final public static SequenceValue fromList(final List<?> list) {
        return SequenceValue.fromList(list);
    }

    final public static SequenceValue fromSequence(final XQSequence sequence) throws XQException {
        return SequenceValue.fromSequence(sequence);
    }

    final public static SequenceValue empty() {
        return SequenceValue.empty();
    }

    final public static EmptyResult emptyAtomic() {
        return EmptyResult.getInstance();
    }

    final public static TypedValue fromSource(final ValueSource source) {
        return TypedValue.fromSource(source);
    }
    
    final public static EmptySequence emptySequence() {
        return EmptySequence.getInstance();
    }
}
