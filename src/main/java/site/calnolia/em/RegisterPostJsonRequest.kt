package site.calnolia.em
