package net.dravitix.marklogic.bin;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.xquery.XQItem;

public class ItemXMLStreamReader extends ItemReaderBase implements XMLStreamReader {

private boolean coalescing;

public ItemXMLStreamReader(ItemSource itemSource, XQItem item, boolean coalescing){
super(itemSource, item);
this.coalescing = coalescing;
}
	



@Override
public int next() throws XMLStreamException {

    // START_DOCUMENT events are dropped by recursing into next.
    int event = reader.next();
    switch (event) {

    case START_DOCUMENT:
        // Skip past these.
        return next();

    // On END_DOCUMENT, the current item is finished according to the coalescing flag, and the next
    // event comes from the item source.
    case END_DOCUMENT:
        if (coalescing)
            itemSource.finishCoalesced();
        else
            itemSource.finishUncoalesced();

        return itemSource.next();
    }

    return event;
}

}
