<?xml version="1.0" encoding="UTF-8"?>
<token>
  <pt pubToken="stubtoken-0002" createdAt="1796083200000"/>
</token>
