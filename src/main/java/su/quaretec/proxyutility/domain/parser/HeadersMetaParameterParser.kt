package su.quaretec.proxyutility.domain.parser

class HeadersMetaParameterParser {



}
