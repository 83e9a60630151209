xquery version "1.0-ml";
(: Installs /xqj-conformance.xqy, the module that conformance mode invokes with the query text
   as the external variable $xquery; the module evaluates that query and returns its result. :)
xdmp:document-insert("/xqj-conformance.xqy", text {
'xquery version "1.0-ml";
declare variable $xquery as xs:string external;
xdmp:eval($xquery)'
})
