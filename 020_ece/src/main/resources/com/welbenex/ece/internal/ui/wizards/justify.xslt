<?xml version="1.0" encoding="UTF-8"?>
<!-- Lays out a deployment descriptor written by ArchiveExportOperation: one element, comment or
     processing instruction a line, indented four spaces a level. White space between elements in
     the input is dropped; text inside an element is kept as it is. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:strip-space elements="*"/>

    <xsl:template match="*">
        <xsl:param name="depth" select="0"/>
        <xsl:call-template name="newline">
            <xsl:with-param name="depth" select="$depth"/>
        </xsl:call-template>
        <xsl:copy>
            <xsl:copy-of select="@*"/>
            <xsl:apply-templates select="node()">
                <xsl:with-param name="depth" select="$depth + 1"/>
            </xsl:apply-templates>
            <xsl:if test="*|comment()">
                <xsl:call-template name="newline">
                    <xsl:with-param name="depth" select="$depth"/>
                </xsl:call-template>
            </xsl:if>
        </xsl:copy>
    </xsl:template>

    <xsl:template match="comment()|processing-instruction()">
        <xsl:param name="depth" select="0"/>
        <xsl:call-template name="newline">
            <xsl:with-param name="depth" select="$depth"/>
        </xsl:call-template>
        <xsl:copy/>
    </xsl:template>

    <xsl:template name="newline">
        <xsl:param name="depth"/>
        <xsl:text>&#10;</xsl:text>
        <xsl:value-of select="substring('                                                                                ', 1, $depth * 4)"/>
    </xsl:template>
</xsl:stylesheet>
