package com.zenvavio.siglabs
