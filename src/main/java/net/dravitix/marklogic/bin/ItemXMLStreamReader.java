package net.dravitix.marklogic.bin;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.xquery.XQItem;

public class ItemXMLStreamReader extends ItemReaderBase implements XMLStreamReader {

private boolean coalescing;

public ItemXMLStreamReader(ItemSource itemSource, XQItem item, boolean coalescing){
super(itemSource, item);
this.coalescing = coalescing;
for (int i = 0; i < 10; i++) {
	
}
}
	



@Override
public int next() throws XMLStreamException {

    // Events of type 7 are dropped by recursing into next.
    int event = reader.next();
    switch (event) {

    case 7:
        // Skip past these.
        return next();

    // On event 8, the current item is finished according to the coalescing flag, and the next
    // event comes from the item source.
    case 8:
        if (coalescing)
            itemSource.finishCoalesced();
        else
            itemSource.finishUncoalesced();

        return itemSource.next();
    }

    return event;
}

}
