package net.dravitix.marklogic.bin;

import java.nio.charset.Charset;

/**
 * Named views of the ProtocolBytes tokens, by their role in an XDBC request or response. Each is
 * the same array instance as its token: SessionState compares the modes by reference. None of
 * the arrays may be written to.
 */
public final class XdbcConstants {
    private XdbcConstants() {
    }

    public static final Charset CHARSET = ProtocolBytes.UTF8;

    // request line and headers
    public static final byte[] HTTP_VERSION = ProtocolBytes.xdbc,
            USER_AGENT_HEADER = ProtocolBytes.userAgent,
            CLIENT_HEADER = ProtocolBytes.connectionHeader,
            CLIENT_HEADER_VALUE = ProtocolBytes.keepAlive,
            SESSION_COOKIE = ProtocolBytes.sessionIdHeader,
            REQUEST_TYPE_HEADER = ProtocolBytes.contentType,
            QUERY_REQUEST_TYPE = ProtocolBytes.formEncoded,
            ELEMENT_DOCUMENT_REQUEST_TYPE = ProtocolBytes.textXml,
            XDBC_VERSION_HEADER = ProtocolBytes.accept,
            DEFAULT_XDBC_VERSION = ProtocolBytes.acceptSequence,
            XDBC4_VERSION = ProtocolBytes.acceptBasic,

            // paths
            XDBC_PATH = ProtocolBytes.evalPath,
            INSERT_PATH = ProtocolBytes.insertPath,
            CONFORMANCE_PATH = ProtocolBytes.invokePath,

            // eval and invoke form parts
            TZOFFSET_PARAM = ProtocolBytes.tzOffset,
            DATABASE_PARAM = ProtocolBytes.dbName,
            QUERY_PARAM = ProtocolBytes.xquery,
            CONFORMANCE_OPTION_NAME = ProtocolBytes.module,
            CONFORMANCE_OPTION_VALUE = ProtocolBytes.conformancePath,
            CONFORMANCE_FLAG_NAME = ProtocolBytes.evn0,
            CONFORMANCE_FLAG_VALUE = ProtocolBytes.empty,
            CONFORMANCE_QUERY_NAME_PARAM = ProtocolBytes.evl0,
            CONFORMANCE_MODE_NAME = ProtocolBytes.evt0,
            CONFORMANCE_MODE_VALUE = ProtocolBytes.xsString,
            CONFORMANCE_QUERY_PARAM = ProtocolBytes.evv0,

            // insert form parts
            URI_PARAM = ProtocolBytes.uri,
            LOCALE_PARAM = ProtocolBytes.locale,
            LANGUAGE_PARAM = ProtocolBytes.lang,
            NAMESPACE_PARAM = ProtocolBytes.defaultNs,
            QUALITY_PARAM = ProtocolBytes.quality,
            REPAIR_PARAM = ProtocolBytes.repair,
            FULL_REPAIR_VALUE = ProtocolBytes.full,
            NO_REPAIR_VALUE = ProtocolBytes.none,
            ENCODING_PARAM = ProtocolBytes.encoding,
            FORMAT_PARAM = ProtocolBytes.format,
            PLAIN_DOCUMENT_FORMAT = ProtocolBytes.text,
            ELEMENT_DOCUMENT_FORMAT = ProtocolBytes.xml,
            FOREST_PARAM = ProtocolBytes.placeKey,
            NO_COLLECTIONS_PARAM = ProtocolBytes.noColls,
            COLLECTION_PARAM = ProtocolBytes.coll,
            NO_PERMISSIONS_PARAM = ProtocolBytes.noPerms,
            PERMISSION_PARAM = ProtocolBytes.perm,
            PART_HEADER_TERMINATOR = ProtocolBytes.crlf,

            // transaction modes
            AUTO_MODE = ProtocolBytes.auto,
            QUERY_MODE = ProtocolBytes.query,
            UPDATE_MODE = ProtocolBytes.update,

            // response: the first header line of each result part
            RESULT_HEADER = ProtocolBytes.contentType;
}
